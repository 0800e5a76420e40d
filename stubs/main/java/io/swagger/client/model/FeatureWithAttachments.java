// Stands in for the map service's generated client (io.swagger.client): a GeoJSON feature with its "attachments".
package io.swagger.client.model;

import com.github.filosganga.geogson.model.Feature;

import java.util.List;

public class FeatureWithAttachments extends Feature {
    private List<AttachmentsCollection> attachments;

    public FeatureWithAttachments(Feature feature, List<AttachmentsCollection> attachments) {
        super(feature.geometry(), feature.properties(), feature.id());
        this.attachments = attachments;
    }

    public List<AttachmentsCollection> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<AttachmentsCollection> attachments) {
        this.attachments = attachments;
    }
}

// Stands in for the map service's generated client (io.swagger.client).
package io.swagger.client.model;

import com.github.filosganga.geogson.model.Feature;
import java.util.List;

public class OKResponseAttributesResultGeomResult {
    private List<Feature> features;

    public List<Feature> getFeatures() {
        return features;
    }
}

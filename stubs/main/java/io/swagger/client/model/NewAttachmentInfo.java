// Stands in for the map service's generated client (io.swagger.client).
package io.swagger.client.model;

public class NewAttachmentInfo {
    private AttachmentsCollection.TypeEnum type;
    private String header;
    private String caption;
    private String description;
    private NewAttachmentUploaded uploaded;
    private AttachmentsCollectionCameraPosition cameraPosition;

    public void setType(AttachmentsCollection.TypeEnum type) {
        this.type = type;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setUploaded(NewAttachmentUploaded uploaded) {
        this.uploaded = uploaded;
    }

    public void setCameraPosition(AttachmentsCollectionCameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
    }
}

// Stands in for the map service's generated client (io.swagger.client).
package io.swagger.client.model;

/**
 * There is no equals, hashCode or toString here, so two instances with the same fields are not
 * equal, unlike swagger-codegen models, which compare every field.
 */
public class AttachmentsCollection {
    public enum TypeEnum {
        TEXT, IMAGE, AUDIO, VIDEO;

        public static TypeEnum fromValue(String value) {
            for (TypeEnum e : values()) {
                if (e.name().equals(value)) {
                    return e;
                }
            }
            return null;
        }
    }

    public enum HeaderEnum {
        TEXT_PLAIN("text/plain"),
        IMAGE_JPEG("image/jpeg"),
        AUDIO_3GPP("audio/3gpp"),
        VIDEO_MP4("video/mp4");

        private final String value;

        HeaderEnum(String value) {
            this.value = value;
        }

        public static HeaderEnum fromValue(String value) {
            for (HeaderEnum e : values()) {
                if (e.value.equals(value)) {
                    return e;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    private Long attachmentId;
    private TypeEnum type;
    private String header;
    private String caption;
    private String description;
    private AttachmentsCollectionUploaded uploaded;
    private AttachmentsCollectionCameraPosition cameraPosition;
    private Long rowId;

    public Long getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(Long attachmentId) {
        this.attachmentId = attachmentId;
    }

    public TypeEnum getType() {
        return type;
    }

    public void setType(TypeEnum type) {
        this.type = type;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setHeader(HeaderEnum header) {
        this.header = header == null ? null : header.toString();
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public AttachmentsCollectionUploaded getUploaded() {
        return uploaded;
    }

    public void setUploaded(AttachmentsCollectionUploaded uploaded) {
        this.uploaded = uploaded;
    }

    public AttachmentsCollectionCameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setCameraPosition(AttachmentsCollectionCameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
    }

    public Long getRowId() {
        return rowId;
    }

    public void setRowId(Long rowId) {
        this.rowId = rowId;
    }
}

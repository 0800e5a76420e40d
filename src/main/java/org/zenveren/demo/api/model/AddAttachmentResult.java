/*
 * Payload of adding an attachment: a server message and the new attachment id.
 */
package org.zenveren.demo.api.model;

public class AddAttachmentResult {
    private String message;
    private Long attachmentId;

    public String getMessage() {
        return message;
    }

    public Long getAttachmentId() {
        return attachmentId;
    }
}

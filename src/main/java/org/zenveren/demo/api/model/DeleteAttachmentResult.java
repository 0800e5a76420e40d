/*
 * Result of deleting an attachment, holding only the server's message.
 */
package org.zenveren.demo.api.model;

public class DeleteAttachmentResult {
    private String message;

    public String getMessage() {
        return message;
    }
}

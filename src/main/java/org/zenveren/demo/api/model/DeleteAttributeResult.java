/*
 * Result of deleting an attribute, holding only the server's message.
 */
package org.zenveren.demo.api.model;

public class DeleteAttributeResult {
    private String message;

    public String getMessage() {
        return message;
    }
}

/*
 * A response model whose only content is a message string.
 */
package org.zenveren.demo.api.model;

public class ApiResponse {
    private String message;

    public String getMessage() {
        return message;
    }
}

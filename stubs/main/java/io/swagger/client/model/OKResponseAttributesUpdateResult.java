// Stands in for the map service's generated client (io.swagger.client).
package io.swagger.client.model;

public class OKResponseAttributesUpdateResult {
    private String message;

    public String getMessage() {
        return message;
    }
}

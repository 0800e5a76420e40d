// Stands in for the map service's generated client (io.swagger.client).
package io.swagger.client.model;

public class OKResponseAttributesUpdate {
    private OKResponseAttributesUpdateResult result;

    public OKResponseAttributesUpdateResult getResult() {
        return result;
    }
}

// Stands in for the map service's generated client (io.swagger.client).
package io.swagger.client.model;

public class OKResponseAttributesClosest {
    private OKResponseAttributesClosestResult result;

    public OKResponseAttributesClosestResult getResult() {
        return result;
    }
}

// Stands in for the map service's generated client (io.swagger.client).
package io.swagger.client.model;

public class OKResponseParamsLayerEditTemplates {
    private OKResponseParamsLayerEditTemplatesResult result;

    public OKResponseParamsLayerEditTemplatesResult getResult() {
        return result;
    }
}

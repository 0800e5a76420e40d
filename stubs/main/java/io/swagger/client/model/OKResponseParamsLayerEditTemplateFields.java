// Stands in for the map service's generated client (io.swagger.client).
package io.swagger.client.model;

public class OKResponseParamsLayerEditTemplateFields {
    private OKResponseParamsLayerEditTemplateFieldsResult result;

    public OKResponseParamsLayerEditTemplateFieldsResult getResult() {
        return result;
    }
}

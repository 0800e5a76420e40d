// Stands in for the map service's generated client (io.swagger.client).
package io.swagger.client.model;

public class OKResponseParamsLayer {
    private OKResponseParamsWorkspaceLayersResult result;

    public OKResponseParamsWorkspaceLayersResult getResult() {
        return result;
    }
}

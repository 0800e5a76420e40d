// Stands in for the map service's generated client (io.swagger.client).
package io.swagger.client.model;

import java.util.List;

public class OKResponseParamsWorkspaceLayersResult {
    private List<Layer> layers;

    public List<Layer> getLayers() {
        return layers;
    }
}

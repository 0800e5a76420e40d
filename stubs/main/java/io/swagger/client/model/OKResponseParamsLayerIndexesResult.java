// Stands in for the map service's generated client (io.swagger.client).
package io.swagger.client.model;

import java.util.List;

public class OKResponseParamsLayerIndexesResult {
    private List<Index> indexes;

    public List<Index> getIndexes() {
        return indexes;
    }
}

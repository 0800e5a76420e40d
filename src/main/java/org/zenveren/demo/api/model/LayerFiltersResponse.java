/*
 * Reply of getLayerFilters: ApiResponse plus the layer's filter list.
 */
package org.zenveren.demo.api.model;

public class LayerFiltersResponse extends BaseResponse {
    private LayerFiltersResult result;

    public LayerFiltersResult getResult() {
        return result;
    }
}

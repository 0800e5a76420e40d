/*
 * Reply of getLayerFields: ApiResponse plus the layer's field list.
 */
package org.zenveren.demo.api.model;

public class LayerFieldsResponse extends BaseResponse {
    private LayerFieldsResult result;

    public LayerFieldsResult getResult() {
        return result;
    }
}

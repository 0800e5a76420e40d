// Stands in for the map service's generated client (io.swagger.client): a feature's geometry.
package io.swagger.client.api;

import com.github.filosganga.geogson.model.Feature;

import io.swagger.client.ApiCallback;
import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.model.OKResponseAttachmentsUpdate;

public class SpatialApi {
    private final ApiClient apiClient;

    public SpatialApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * A null layerId or primaryId is passed on; the generated client throws ApiException first.
     */
    public void apiSpatialUpdateGeometryAsync(Long layerId, String primaryId, Feature feature,
                                              ApiCallback<OKResponseAttachmentsUpdate> callback) throws ApiException {
        apiClient.call("PUT", apiClient.url("spatial", layerId, "primaryid", primaryId), apiClient.json(feature), OKResponseAttachmentsUpdate.class, callback);
    }
}

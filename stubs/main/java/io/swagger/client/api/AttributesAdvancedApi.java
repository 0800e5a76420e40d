// Stands in for the map service's generated client (io.swagger.client): the features closest to a point.
package io.swagger.client.api;

import io.swagger.client.ApiCallback;
import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.model.OKResponseAttributesClosest;

import okhttp3.HttpUrl;

public class AttributesAdvancedApi {
    private final ApiClient apiClient;

    public AttributesAdvancedApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * A null layerId is not checked here, unlike the generated client, which throws ApiException
     * for a missing required path parameter.
     */
    public void attributesClosestSearchAsync(Long layerId, Double longitude, Double latitude, String showAttachments,
                                             ApiCallback<OKResponseAttributesClosest> callback) throws ApiException {
        HttpUrl.Builder url = apiClient.url("attributes", layerId, "closest");
        apiClient.query(url, "longitude", longitude, "latitude", latitude, "showAttachments", showAttachments);
        apiClient.call("GET", url, null, OKResponseAttributesClosest.class, callback);
    }
}

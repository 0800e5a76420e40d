// Stands in for the map service's generated client (io.swagger.client): a layer's features by primary id, sorted and unsorted pages.
package io.swagger.client.api;

import io.swagger.client.ApiCallback;
import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.Configuration;
import io.swagger.client.model.FeatureBasic;
import io.swagger.client.model.OKResponseAttributes;
import io.swagger.client.model.OKResponseAttributesAdd;
import io.swagger.client.model.OKResponseAttributesDelete;
import io.swagger.client.model.OKResponseAttributesUpdate;

import okhttp3.HttpUrl;

/**
 * Each async method returns nothing, whereas swagger-codegen's return the okhttp Call. None
 * rejects a null path parameter such as layerId or primaryId, which the generated client reports
 * with ApiException before sending.
 */
public class AttributesBasicApi {
    private final ApiClient apiClient;

    public AttributesBasicApi() {
        this(Configuration.getDefaultApiClient());
    }

    public AttributesBasicApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public void attributesPrimaryIdSearchAsync(Long layerId, String primaryId, String showAttachments,
                                               ApiCallback<OKResponseAttributes> callback) throws ApiException {
        HttpUrl.Builder url = apiClient.url("attributes", layerId, "primaryid", primaryId);
        apiClient.query(url, "showAttachments", showAttachments);
        apiClient.call("GET", url, null, OKResponseAttributes.class, callback);
    }

    public void attributesPrimaryIdAddAsync(Long layerId, FeatureBasic feature,
                                            ApiCallback<OKResponseAttributesAdd> callback) throws ApiException {
        apiClient.call("POST", apiClient.url("attributes", layerId, "primaryid"), apiClient.json(feature), OKResponseAttributesAdd.class, callback);
    }

    public void attributesPrimaryIdEditAsync(Long layerId, String primaryId, FeatureBasic feature,
                                             ApiCallback<OKResponseAttributesUpdate> callback) throws ApiException {
        apiClient.call("PUT", apiClient.url("attributes", layerId, "primaryid", primaryId), apiClient.json(feature), OKResponseAttributesUpdate.class, callback);
    }

    public void attributesPrimaryIdDeleteAsync(Long layerId, String primaryId,
                                               ApiCallback<OKResponseAttributesDelete> callback) throws ApiException {
        apiClient.call("DELETE", apiClient.url("attributes", layerId, "primaryid", primaryId), null, OKResponseAttributesDelete.class, callback);
    }

    public void attributesSortedSearchSortedAsync(Long layerId, Long indexId, Long filterId, String search,
                                                  String showAttachments, Long start, Long length,
                                                  ApiCallback<OKResponseAttributes> callback) throws ApiException {
        HttpUrl.Builder url = apiClient.url("attributes", layerId, "sorted", indexId);
        apiClient.query(url, "filterId", filterId, "search", search, "showAttachments", showAttachments,
                "start", start, "length", length);
        apiClient.call("GET", url, null, OKResponseAttributes.class, callback);
    }

    public void attributesSortedSearchUnsortedAsync(Long layerId, Long filterId, String search, String showAttachments,
                                                    Long start, Long length, Boolean refreshSpatialExtent,
                                                    ApiCallback<OKResponseAttributes> callback) throws ApiException {
        HttpUrl.Builder url = apiClient.url("attributes", layerId, "unsorted");
        apiClient.query(url, "filterId", filterId, "search", search, "showAttachments", showAttachments,
                "start", start, "length", length, "refreshSpatialExtent", refreshSpatialExtent);
        apiClient.call("GET", url, null, OKResponseAttributes.class, callback);
    }
}

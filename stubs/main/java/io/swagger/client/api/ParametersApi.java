// Stands in for the map service's generated client (io.swagger.client): workspace and layer parameters.
package io.swagger.client.api;

import io.swagger.client.ApiCallback;
import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.Configuration;
import io.swagger.client.model.OKResponseParamsLayer;
import io.swagger.client.model.OKResponseParamsLayerEditTemplateFields;
import io.swagger.client.model.OKResponseParamsLayerEditTemplates;
import io.swagger.client.model.OKResponseParamsLayerIndexes;
import io.swagger.client.model.OKResponseParamsWorkspaceLayers;

import okhttp3.HttpUrl;

/**
 * Async methods return nothing and skip the generated client's ApiException for a null required
 * path id such as workspaceId, layerId or editTemplateId.
 */
public class ParametersApi {
    private final ApiClient apiClient;

    public ParametersApi() {
        this(Configuration.getDefaultApiClient());
    }

    public ParametersApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public void workspaceLayersAsync(Long workspaceId, ApiCallback<OKResponseParamsWorkspaceLayers> callback) throws ApiException {
        apiClient.call("GET", apiClient.url("params", "workspace", workspaceId, "layers"), null, OKResponseParamsWorkspaceLayers.class, callback);
    }

    public void layerAllAsync(String baseLayers, ApiCallback<OKResponseParamsLayer> callback) throws ApiException {
        HttpUrl.Builder url = apiClient.url("params", "layers");
        apiClient.query(url, "baseLayers", baseLayers);
        apiClient.call("GET", url, null, OKResponseParamsLayer.class, callback);
    }

    public void layerEditTemplatesAsync(Long layerId, ApiCallback<OKResponseParamsLayerEditTemplates> callback) throws ApiException {
        apiClient.call("GET", apiClient.url("params", "layer", layerId, "edittemplates"), null, OKResponseParamsLayerEditTemplates.class, callback);
    }

    public void layerEditTemplateFieldsAsync(Long editTemplateId, ApiCallback<OKResponseParamsLayerEditTemplateFields> callback) throws ApiException {
        apiClient.call("GET", apiClient.url("params", "edittemplate", editTemplateId, "fields"), null, OKResponseParamsLayerEditTemplateFields.class, callback);
    }

    public void layerIndexesAsync(Long layerId, ApiCallback<OKResponseParamsLayerIndexes> callback) throws ApiException {
        apiClient.call("GET", apiClient.url("params", "layer", layerId, "indexes"), null, OKResponseParamsLayerIndexes.class, callback);
    }
}

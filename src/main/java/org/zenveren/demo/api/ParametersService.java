/*
 * Retrofit endpoints that fetch a layer's filter list and field definitions by numeric layer id.
 */
package org.zenveren.demo.api;

import org.zenveren.demo.api.model.LayerFieldsResponse;
import org.zenveren.demo.api.model.LayerFiltersResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface ParametersService {
    @GET("params/layer/{layerId}/filters")
    Call<LayerFiltersResponse> getLayerFilters(@Path("layerId") long layerId);

    @GET("params/layer/{layerId}/fields")
    Call<LayerFieldsResponse> getLayerFields(@Path("layerId") long layerId);
}

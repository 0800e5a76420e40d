/*
 * Retrofit endpoints that read or delete one feature's attributes, addressed in the path by layer
 * id and primary id.
 */
package org.zenveren.demo.api;

import org.zenveren.demo.api.model.DeleteAttributeResponse;
import org.zenveren.demo.api.model.GetAttributeResponse;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface AttributesBasicService {
    /**
     * showAttachments goes into the query string; Retrofit leaves a null query value out of the
     * URL, so passing null omits the parameter entirely.
     */
    @GET("attributes/{layerId}/primaryid/{primaryId}")
    Call<GetAttributeResponse> getAttribute(
            @Path("layerId") long layerId,
            @Path("primaryId") String primaryId,
            @Query("showAttachments") String showAttachments);

    /**
     * Deletes the whole attribute record of the feature; the reply only carries a message.
     */
    @DELETE("attributes/{layerId}/primaryid/{primaryId}")
    Call<DeleteAttributeResponse> deleteAttribute(
            @Path("layerId") long layerId,
            @Path("primaryId") String primaryId);
}

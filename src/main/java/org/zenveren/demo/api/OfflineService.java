/*
 * Retrofit endpoints for preparing map data for offline use. tilesCount sizes a request, prepare
 * starts the job and returns a guid, and status and download both take that guid. Progress
 * therefore comes from repeated status calls, and the finished data from download.
 */
package org.zenveren.demo.api;

import okhttp3.ResponseBody;

import org.zenveren.demo.api.model.OfflinePrepareRequest;
import org.zenveren.demo.api.model.OfflinePrepareResponse;
import org.zenveren.demo.api.model.OfflineStatusResponse;
import org.zenveren.demo.api.model.OfflineTilesCountRequest;
import org.zenveren.demo.api.model.OfflineTilesCountResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface OfflineService {
    @GET("offline/status")
    Call<OfflineStatusResponse> status(@Query("guid") String guid);

    @POST("offline/prepare")
    Call<OfflinePrepareResponse> prepare(@Body OfflinePrepareRequest request);

    /**
     * Streaming hands back the raw ResponseBody without buffering it in memory, so the caller must
     * read it to the end and close it.
     */
    @Streaming
    @GET("offline/download/{guid}")
    Call<ResponseBody> download(@Path("guid") String guid);

    @POST("offline/tilescount")
    Call<OfflineTilesCountResponse> tilesCount(@Body OfflineTilesCountRequest request);
}

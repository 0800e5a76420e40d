/*
 * Retrofit endpoints that add or remove attachments on a feature, which is identified in the path
 * by its numeric layer id and its string primary id.
 */
package org.zenveren.demo.api;

import org.zenveren.demo.api.model.AddAttachmentResponse;
import org.zenveren.demo.api.model.DeleteAttachmentResponse;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface AttachmentsService {
    /**
     * Sends no body, only the path values; the reply's result carries the server message and the
     * new attachment id.
     */
    @POST("attachments/{layerId}/{primaryId}")
    Call<AddAttachmentResponse> addAttachment(
            @Path("layerId") long layerId,
            @Path("primaryId") String primaryId);

    /**
     * The extra attachmentId path segment picks which attachment of the feature is deleted.
     */
    @DELETE("attachments/{layerId}/{primaryId}/{attachmentId}")
    Call<DeleteAttachmentResponse> deleteAttachment(
            @Path("layerId") long layerId,
            @Path("primaryId") String primaryId,
            @Path("attachmentId") long attachmentId);
}

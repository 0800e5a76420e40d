// Stands in for the map service's generated client (io.swagger.client): a feature's attachments and their files.
package io.swagger.client.api;

import io.swagger.client.ApiCallback;
import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.model.OKResponseAttachments;
import io.swagger.client.model.OKResponseAttachmentsAdd;
import io.swagger.client.model.OKResponseAttributesDelete;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Async methods here return nothing, whereas swagger-codegen async methods return the okhttp Call,
 * which a caller can cancel.
 */
public class AttachmentsApi {
    private final ApiClient apiClient;

    public AttachmentsApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    // multipart/form-data with an "info" part (the NewAttachmentInfo JSON) and a "file" part; absent ones are left out
    public void attributesAttachAddAsync(Long layerId, String primaryId, String attachmentInfo, File file,
                                         ApiCallback<OKResponseAttachmentsAdd> callback) throws ApiException {
        // A null layerId or primaryId is not rejected here; the generated client throws
        // ApiException for a missing required path parameter before building any request.
        RequestBody body;
        if (attachmentInfo == null && file == null) {
            body = RequestBody.create(null, new byte[0]);
        } else {
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            if (attachmentInfo != null) {
                multipart.addFormDataPart("info", null, RequestBody.create(MediaType.parse("application/json; charset=utf-8"), attachmentInfo));
            }
            if (file != null) {
                multipart.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file));
            }
            body = multipart.build();
        }
        apiClient.call("POST", apiClient.url("attachments", layerId, primaryId), body, OKResponseAttachmentsAdd.class, callback);
    }

    public void attributesAttachPrimaryIdSearchSingleAsync(Long layerId, String primaryId, Long attachmentId,
                                                           ApiCallback<OKResponseAttachments> callback) throws ApiException {
        apiClient.call("GET", apiClient.url("attachments", layerId, primaryId, attachmentId), null, OKResponseAttachments.class, callback);
    }

    public void attributesAttachFilePrimaryIdSearchSingleAsync(Long layerId, String primaryId, Long attachmentId,
                                                               ApiCallback<File> callback) throws ApiException {
        apiClient.call("GET", apiClient.url("attachments", layerId, primaryId, attachmentId, "file"), null, File.class, callback);
    }

    public void attributesAttachPrimaryIdDeleteAsync(Long layerId, String primaryId, Long attachmentId,
                                                     ApiCallback<OKResponseAttributesDelete> callback) throws ApiException {
        apiClient.call("DELETE", apiClient.url("attachments", layerId, primaryId, attachmentId), null, OKResponseAttributesDelete.class, callback);
    }
}

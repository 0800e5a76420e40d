/*
 * Reply to deleting an attachment: ApiResponse plus a message result.
 */
package org.zenveren.demo.api.model;

public class DeleteAttachmentResponse extends BaseResponse {
    private DeleteAttachmentResult result;

    public DeleteAttachmentResult getResult() {
        return result;
    }
}

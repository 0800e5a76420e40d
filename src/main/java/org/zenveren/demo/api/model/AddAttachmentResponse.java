/*
 * Wraps the add-attachment reply: common ApiResponse plus its result.
 */
package org.zenveren.demo.api.model;

public class AddAttachmentResponse extends BaseResponse {
    private AddAttachmentResult result;

    public AddAttachmentResult getResult() {
        return result;
    }
}

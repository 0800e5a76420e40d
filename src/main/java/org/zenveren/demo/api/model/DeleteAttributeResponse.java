/*
 * Reply to deleting an attribute: ApiResponse plus a message result.
 */
package org.zenveren.demo.api.model;

public class DeleteAttributeResponse extends BaseResponse {
    private DeleteAttributeResult result;

    public DeleteAttributeResult getResult() {
        return result;
    }
}

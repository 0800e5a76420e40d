/*
 * Shared base of the response models, carrying the common ApiResponse part.
 */
package org.zenveren.demo.api.model;

public abstract class BaseResponse<T> {
    private ApiResponse apiResponse;

    public ApiResponse getApiResponse() {
        return apiResponse;
    }
}

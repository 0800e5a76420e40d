// Stands in for the map service's generated client (io.swagger.client).
package io.swagger.client.model;

public class OKResponseAttachmentsAdd {
    private ApiResponse apiResponse;

    public ApiResponse getApiResponse() {
        return apiResponse;
    }
}

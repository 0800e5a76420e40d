// Stands in for the map service's generated client (io.swagger.client).
package io.swagger.client.model;

public class OKResponseAttributesDelete {
    private ApiResponse apiResponse;
    private OKResponseAttributesDeleteResult result;

    public ApiResponse getApiResponse() {
        return apiResponse;
    }

    public OKResponseAttributesDeleteResult getResult() {
        return result;
    }
}

// Stands in for the map service's generated client (io.swagger.client).
package io.swagger.client.model;

public class OKResponseAttributesAdd {
    private ApiResponse apiResponse;
    private OKResponseAttributesAddResult result;

    public ApiResponse getApiResponse() {
        return apiResponse;
    }

    public OKResponseAttributesAddResult getResult() {
        return result;
    }
}

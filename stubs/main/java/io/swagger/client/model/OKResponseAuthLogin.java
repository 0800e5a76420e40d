// Stands in for the map service's generated client (io.swagger.client).
package io.swagger.client.model;

public class OKResponseAuthLogin {
    private ApiResponse apiResponse;
    private OKResponseAuthLoginApiToken apiToken;
    private OKResponseAuthLoginResult result;

    public ApiResponse getApiResponse() {
        return apiResponse;
    }

    public OKResponseAuthLoginApiToken getApiToken() {
        return apiToken;
    }

    public OKResponseAuthLoginResult getResult() {
        return result;
    }
}

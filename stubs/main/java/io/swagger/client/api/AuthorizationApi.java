// Stands in for the map service's generated client (io.swagger.client): sign-in.
package io.swagger.client.api;

import io.swagger.client.ApiCallback;
import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.model.OKResponseAuthLogin;

import java.util.LinkedHashMap;
import java.util.Map;

public class AuthorizationApi {
    private final ApiClient apiClient;

    public AuthorizationApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * Returns nothing, while the generated async method returns the okhttp Call, which can be
     * cancelled.
     */
    public void loginUserAsync(String username, String password, String deviceId, String deviceModel,
                               String clientType, String clientVersion,
                               ApiCallback<OKResponseAuthLogin> callback) throws ApiException {
        Map<String, String> body = new LinkedHashMap<>();
        body.put("username", username);
        body.put("password", password);
        body.put("deviceId", deviceId);
        body.put("deviceModel", deviceModel);
        body.put("clientType", clientType);
        body.put("clientVersion", clientVersion);
        apiClient.call("POST", apiClient.url("auth", "login"), apiClient.json(body), OKResponseAuthLogin.class, callback);
    }
}

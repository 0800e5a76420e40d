// Stands in for the map service's generated client (io.swagger.client): the default ApiClient shared by the app.
package io.swagger.client;

public class Configuration {
    private static final ApiClient DEFAULT_API_CLIENT = new ApiClient();

    public static ApiClient getDefaultApiClient() {
        return DEFAULT_API_CLIENT;
    }
}

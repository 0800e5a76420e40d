// Stands in for the map service's generated client (io.swagger.client): street address and erf (stand) search.
package io.swagger.client.api;

import io.swagger.client.ApiCallback;
import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.model.OKResponseAddressSearch;
import io.swagger.client.model.OKResponseAddressStandNo;

import okhttp3.HttpUrl;

public class AddressesApi {
    private final ApiClient apiClient;

    public AddressesApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public void addressSearchAsync(String address, Long page, Long pageLength,
                                   ApiCallback<OKResponseAddressSearch> callback) throws ApiException {
        HttpUrl.Builder url = apiClient.url("address", "search");
        apiClient.query(url, "address", address, "page", page, "pageLength", pageLength);
        apiClient.call("GET", url, null, OKResponseAddressSearch.class, callback);
    }

    public void addressStandSearchAsync(String city, String erf, String portion,
                                        ApiCallback<OKResponseAddressStandNo> callback) throws ApiException {
        HttpUrl.Builder url = apiClient.url("address", "stand");
        apiClient.query(url, "city", city, "erf", erf, "portion", portion);
        apiClient.call("GET", url, null, OKResponseAddressStandNo.class, callback);
    }
}

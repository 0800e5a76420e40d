// Stands in for the map service's generated client (io.swagger.client).
package io.swagger.client.model;

public class OKResponseAddressSearch {
    private OKResponseAddressSearchResult result;

    public OKResponseAddressSearchResult getResult() {
        return result;
    }
}

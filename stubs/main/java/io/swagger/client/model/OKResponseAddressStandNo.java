// Stands in for the map service's generated client (io.swagger.client).
package io.swagger.client.model;

public class OKResponseAddressStandNo {
    private OKResponseAddressStandNoResult result;

    public OKResponseAddressStandNoResult getResult() {
        return result;
    }
}

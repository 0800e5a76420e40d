// Stands in for the map service's generated client (io.swagger.client).
package io.swagger.client.model;

public class OKResponseAddressStandNoResult {
    private ErfWithNADAddresses stand;

    public ErfWithNADAddresses getStand() {
        return stand;
    }
}

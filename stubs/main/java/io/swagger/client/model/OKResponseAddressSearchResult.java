// Stands in for the map service's generated client (io.swagger.client).
package io.swagger.client.model;

import java.util.List;

public class OKResponseAddressSearchResult {
    private List<NADAddress> nadAddresses;

    public List<NADAddress> getNadAddresses() {
        return nadAddresses;
    }
}

// Stands in for the map service's generated client (io.swagger.client).
package io.swagger.client.model;

import java.io.Serializable;
import java.util.List;

public class ErfWithNADAddresses implements Serializable {
    private List<ErfWithNADAddressesNadAddresses> nadAddresses;

    public List<ErfWithNADAddressesNadAddresses> getNadAddresses() {
        return nadAddresses;
    }
}

// Stands in for the map service's generated client (io.swagger.client): an address of an erf.
package io.swagger.client.model;

public class ErfWithNADAddressesNadAddresses extends NADAddress {
}

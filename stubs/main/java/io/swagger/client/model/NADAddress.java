// Stands in for the map service's generated client (io.swagger.client).
package io.swagger.client.model;

import java.io.Serializable;

public class NADAddress implements Serializable {
    private String streetNo;
    private String streetName;
    private String suburb;
    private String city;
    private Double centLatitude;
    private Double centLongitude;

    public String getStreetNo() {
        return streetNo;
    }

    public String getStreetName() {
        return streetName;
    }

    public String getSuburb() {
        return suburb;
    }

    public String getCity() {
        return city;
    }

    public Double getCentLatitude() {
        return centLatitude;
    }

    public Double getCentLongitude() {
        return centLongitude;
    }
}

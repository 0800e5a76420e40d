// Stands in for the map service's generated client (io.swagger.client).
package io.swagger.client.model;

/**
 * There is no equals or hashCode here, unlike generated models, so comparison is by identity.
 */
public class AttachmentsCollectionCameraPosition {
    private Double latitude;
    private Double longitude;
    private Double altitude;
    private Double angle;

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getAltitude() {
        return altitude;
    }

    public void setAltitude(Double altitude) {
        this.altitude = altitude;
    }

    public Double getAngle() {
        return angle;
    }

    public void setAngle(Double angle) {
        this.angle = angle;
    }
}

/*
 * The map area in a tile-count request: the longitude of the left and right edges, the latitude of
 * the top and bottom edges, and a zoom range from start to end. The zoom fields have setters only.
 * OfflineTilesCountRequest carries it as its bounds.
 */
package org.zenveren.demo.api.model;

public class Bounds {
    private double leftLon;
    private double rightLon;
    private double topLat;
    private double bottomLat;
    private int zoomStart;
    private int zoomEnd;

    public double getLeftLon() {
        return leftLon;
    }

    public void setLeftLon(double leftLon) {
        this.leftLon = leftLon;
    }

    public double getRightLon() {
        return rightLon;
    }

    public void setRightLon(double rightLon) {
        this.rightLon = rightLon;
    }

    public double getTopLat() {
        return topLat;
    }

    public void setTopLat(double topLat) {
        this.topLat = topLat;
    }

    public double getBottomLat() {
        return bottomLat;
    }

    public void setBottomLat(double bottomLat) {
        this.bottomLat = bottomLat;
    }

    public void setZoomStart(int zoomStart) {
        this.zoomStart = zoomStart;
    }

    public void setZoomEnd(int zoomEnd) {
        this.zoomEnd = zoomEnd;
    }
}

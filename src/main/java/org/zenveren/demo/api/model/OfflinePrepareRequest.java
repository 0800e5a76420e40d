/*
 * Body of the offline prepare call, gathering the area mode, an optional selected layer and
 * attribute, the map bounds, the layer ids to include, base and active layers, a filter, tile
 * settings and the device id. Callers fill it through the setters, or by adding to the list from
 * getLayers, and pass it to OfflineService.prepare. The Long fields stay null until set, while
 * tileQual starts at 0.
 */
package org.zenveren.demo.api.model;

import java.util.ArrayList;
import java.util.List;

public class OfflinePrepareRequest {
    private String areaMode;
    private Long selectLayerId;
    /**
     * Pairs with selectLayerId: together they name one feature by layer id and primary id, as
     * elsewhere in these services.
     */
    private String selectAttributeId;
    private Bounds bounds;
    /**
     * Starts as an empty ArrayList so ids can be added through getLayers without calling setLayers
     * first.
     */
    private List<Long> layers = new ArrayList<>();
    private Long baseLayerId;
    private Long activeLayerId;
    private Long filterId;
    private String tilePrefix;
    /**
     * A primitive, so it is 0 when never set, unlike the Long fields, which stay null.
     */
    private int tileQual;
    private String deviceId;

    public String getAreaMode() {
        return areaMode;
    }

    public void setAreaMode(String areaMode) {
        this.areaMode = areaMode;
    }

    public Long getSelectLayerId() {
        return selectLayerId;
    }

    public void setSelectLayerId(Long selectLayerId) {
        this.selectLayerId = selectLayerId;
    }

    public String getSelectAttributeId() {
        return selectAttributeId;
    }

    public void setSelectAttributeId(String selectAttributeId) {
        this.selectAttributeId = selectAttributeId;
    }

    public Bounds getBounds() {
        return bounds;
    }

    public void setBounds(Bounds bounds) {
        this.bounds = bounds;
    }

    /**
     * Returns the live list, not a copy; additions made through it become part of the request.
     */
    public List<Long> getLayers() {
        return layers;
    }

    /**
     * Stores the given list itself, so later changes to that list also change the request; passing
     * null replaces the default empty list with null.
     */
    public void setLayers(List<Long> layers) {
        this.layers = layers;
    }

    public Long getBaseLayerId() {
        return baseLayerId;
    }

    public void setBaseLayerId(Long baseLayerId) {
        this.baseLayerId = baseLayerId;
    }

    public Long getActiveLayerId() {
        return activeLayerId;
    }

    public void setActiveLayerId(Long activeLayerId) {
        this.activeLayerId = activeLayerId;
    }

    public Long getFilterId() {
        return filterId;
    }

    public void setFilterId(Long filterId) {
        this.filterId = filterId;
    }

    public String getTilePrefix() {
        return tilePrefix;
    }

    public void setTilePrefix(String tilePrefix) {
        this.tilePrefix = tilePrefix;
    }

    public int getTileQual() {
        return tileQual;
    }

    public void setTileQual(int tileQual) {
        this.tileQual = tileQual;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}

/*
 * Holds one offline map in memory: its name and guid, the area it covers, the zoom limit and
 * layers it was built with, the map session state saved with it, and its center point. It also
 * records whether and when the map was prepared, along with its tile count. The fields parallel
 * the columns of the offline_maps table in DbSchema, except progressStatus, which has no column
 * there. The class is a plain holder with no validation: every setter stores its argument
 * unchanged, and unset fields keep the Java defaults of 0, 0.0, false or null.
 */
package org.zenveren.demo.db;

import java.util.Date;

public class OfflineMapEntry {
    /**
     * Database row id of this map; it is 0 until set.
     */
    private long rowId;
    private String name;
    private String guid;
    /**
     * The edges of the covered area are four separate doubles; this class does not compare them
     * with each other or check their ranges.
     */
    private double boundsLeft;
    private double boundsRight;
    private double boundsTop;
    private double boundsBottom;
    /**
     * maxZoom is an int while tileCount is a long, so the tile count can go beyond the int range.
     */
    private int maxZoom;
    /**
     * layerIds is a single String, matching the TEXT column of the same name, so any list of ids
     * has to be encoded into it by the caller.
     */
    private String layerIds;
    private String baseLayer;
    private long activeLayerId;

    /**
     * The six session fields are plain Strings in memory and TEXT columns in the table, kept
     * separate from layerIds, baseLayer and activeLayerId above.
     */
    private String sessionLayers;
    private String sessionCurrentWorkspace;
    private String sessionCurrentBaseLayer;
    private String sessionCurrentActiveLayer;
    private String sessionCurrentEditTemplate;
    private String sessionCurrentEditTemplateFields;

    /**
     * While the center is unset, both latitude and longitude are 0.0, which cannot be told apart
     * from a real center at that point.
     */
    private double centerLatitude;
    private double centerLongitude;

    private boolean prepared;
    /**
     * Null until set, unlike OfflineApiCacheEntry, whose modified date starts as the current time.
     */
    private Date prepareDate;
    private long tileCount;

    private String progressStatus;


    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public double getBoundsLeft() {
        return boundsLeft;
    }

    public void setBoundsLeft(double boundsLeft) {
        this.boundsLeft = boundsLeft;
    }

    public double getBoundsRight() {
        return boundsRight;
    }

    public void setBoundsRight(double boundsRight) {
        this.boundsRight = boundsRight;
    }

    public double getBoundsTop() {
        return boundsTop;
    }

    public void setBoundsTop(double boundsTop) {
        this.boundsTop = boundsTop;
    }

    public double getBoundsBottom() {
        return boundsBottom;
    }

    public void setBoundsBottom(double boundsBottom) {
        this.boundsBottom = boundsBottom;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    public void setMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
    }

    public String getLayerIds() {
        return layerIds;
    }

    public void setLayerIds(String layerIds) {
        this.layerIds = layerIds;
    }

    public long getActiveLayerId() {
        return activeLayerId;
    }

    public void setActiveLayerId(long activeLayerId) {
        this.activeLayerId = activeLayerId;
    }

    public String getSessionLayers() {
        return sessionLayers;
    }

    public void setSessionLayers(String sessionLayers) {
        this.sessionLayers = sessionLayers;
    }

    public String getSessionCurrentWorkspace() {
        return sessionCurrentWorkspace;
    }

    public void setSessionCurrentWorkspace(String sessionCurrentWorkspace) {
        this.sessionCurrentWorkspace = sessionCurrentWorkspace;
    }

    public String getSessionCurrentBaseLayer() {
        return sessionCurrentBaseLayer;
    }

    public void setSessionCurrentBaseLayer(String sessionCurrentBaseLayer) {
        this.sessionCurrentBaseLayer = sessionCurrentBaseLayer;
    }

    public String getSessionCurrentActiveLayer() {
        return sessionCurrentActiveLayer;
    }

    public void setSessionCurrentActiveLayer(String sessionCurrentActiveLayer) {
        this.sessionCurrentActiveLayer = sessionCurrentActiveLayer;
    }

    public String getSessionCurrentEditTemplate() {
        return sessionCurrentEditTemplate;
    }

    public void setSessionCurrentEditTemplate(String sessionCurrentEditTemplate) {
        this.sessionCurrentEditTemplate = sessionCurrentEditTemplate;
    }

    public String getSessionCurrentEditTemplateFields() {
        return sessionCurrentEditTemplateFields;
    }

    public void setSessionCurrentEditTemplateFields(String sessionCurrentEditTemplateFields) {
        this.sessionCurrentEditTemplateFields = sessionCurrentEditTemplateFields;
    }

    public double getCenterLatitude() {
        return centerLatitude;
    }

    public void setCenterLatitude(double centerLatitude) {
        this.centerLatitude = centerLatitude;
    }

    public double getCenterLongitude() {
        return centerLongitude;
    }

    public void setCenterLongitude(double centerLongitude) {
        this.centerLongitude = centerLongitude;
    }

    public String getBaseLayer() {
        return baseLayer;
    }

    public void setBaseLayer(String baseLayer) {
        this.baseLayer = baseLayer;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * prepared and prepareDate are set independently, and nothing in this class keeps them
     * consistent with each other.
     */
    public void setPrepared(boolean prepared) {
        this.prepared = prepared;
    }

    public Date getPrepareDate() {
        return prepareDate;
    }

    public void setPrepareDate(Date prepareDate) {
        this.prepareDate = prepareDate;
    }

    public String getProgressStatus() {
        return progressStatus;
    }

    public void setProgressStatus(String progressStatus) {
        this.progressStatus = progressStatus;
    }

    public long getTileCount() {
        return tileCount;
    }

    public void setTileCount(long tileCount) {
        this.tileCount = tileCount;
    }
}

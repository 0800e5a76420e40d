/*
 * The request body for an offline tile count, filled through setters only. It holds an area mode
 * plus an optional layer id, attribute id, bounds and filter id. The ids are boxed Longs, so they
 * stay null when unset.
 */
package org.zenveren.demo.api.model;

public class OfflineTilesCountRequest {
    private String areaMode;
    private Long selectLayerId;
    private String selectAttributeId;
    private Bounds bounds;
    private Long filterId;

    public void setAreaMode(String areaMode) {
        this.areaMode = areaMode;
    }

    public void setSelectLayerId(Long selectLayerId) {
        this.selectLayerId = selectLayerId;
    }

    public void setSelectAttributeId(String selectAttributeId) {
        this.selectAttributeId = selectAttributeId;
    }

    public void setBounds(Bounds bounds) {
        this.bounds = bounds;
    }

    public void setFilterId(Long filterId) {
        this.filterId = filterId;
    }
}

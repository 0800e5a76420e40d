/*
 * Tile total returned by the tilesCount call; boxed, so it may be null.
 */
package org.zenveren.demo.api.model;

public class OfflineTilesCountResult {
    private Integer totalTiles;

    public Integer getTotalTiles() {
        return totalTiles;
    }

    public void setTotalTiles(Integer totalTiles) {
        this.totalTiles = totalTiles;
    }
}

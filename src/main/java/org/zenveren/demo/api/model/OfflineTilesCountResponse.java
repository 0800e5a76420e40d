/*
 * Reply of tilesCount: ApiResponse plus the tile total.
 */
package org.zenveren.demo.api.model;

public class OfflineTilesCountResponse extends BaseResponse {
    private OfflineTilesCountResult result;

    public OfflineTilesCountResult getResult() {
        return result;
    }
}

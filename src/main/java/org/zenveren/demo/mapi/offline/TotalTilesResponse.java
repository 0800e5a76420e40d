/*
 * Reply to the tile count request; Gson reads the count from totaltiles, leaving 0 if the key is
 * missing, plus the inherited message and qtime.
 */
package org.zenveren.demo.mapi.offline;

import com.google.gson.annotations.SerializedName;

import org.zenveren.demo.mapi.BaseResponse;

public class TotalTilesResponse extends BaseResponse {

	@SerializedName("totaltiles")
	private int totalTiles;

	public int getTotalTiles() {
		return totalTiles;
	}
	
	public void setTotalTiles(int totalTiles) {
		this.totalTiles = totalTiles;
	}

}

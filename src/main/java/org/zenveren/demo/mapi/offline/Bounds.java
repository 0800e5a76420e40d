/*
 * An area for offline map requests, filled through setters only. Gson writes it under the names
 * left, right, top, bottom and zoom, with one zoom level instead of a range.
 */
package org.zenveren.demo.mapi.offline;

import com.google.gson.annotations.SerializedName;

public class Bounds {

	@SerializedName("left")
	private double left;

	@SerializedName("right")
	private double right;

	@SerializedName("top")
	private double top;

	@SerializedName("bottom")
	private double bottom;

	@SerializedName("zoom")
	private int zoom;

	public void setLeft(double left) {
		this.left = left;
	}

	public void setRight(double right) {
		this.right = right;
	}

	public void setTop(double top) {
		this.top = top;
	}

	public void setBottom(double bottom) {
		this.bottom = bottom;
	}

	public void setZoom(int zoom) {
		this.zoom = zoom;
	}
}

/*
 * Request for preparing an offline tile package. Gson writes its fields under the short keys given
 * in SerializedName, together with the serial and token inherited from BaseRequest. By default
 * Gson leaves out null object fields, while primitives such as tileQuality and activeLayerId are
 * always sent, as 0 if unset.
 */
package org.zenveren.demo.mapi.offline;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.zenveren.demo.mapi.BaseRequest;

public class PrepareRequest extends BaseRequest {
	@SerializedName("bounds")
	private Bounds bounds;

	/**
	 * Sent under the key layers as a JSON array of numeric layer ids.
	 */
	@SerializedName("layers")
	private List<Long> layerIds;

	@SerializedName("tileprefix")
	private String tilePrefix;

	@SerializedName("tilequal")
	private int tileQuality;

	@SerializedName("activelayer")
	private long activeLayerId;

	@SerializedName("device_id")
	private String deviceId;

	/**
	 * Unlike the numeric layer ids, the base layer is sent as a string.
	 */
	@SerializedName("baselayer")
	private String baseLayer;

	public Bounds getBounds() {
		return bounds;
	}

	public void setBounds(Bounds bounds) {
		this.bounds = bounds;
	}

	public List<Long> getLayerIds() {
		return layerIds;
	}

	public void setLayerIds(List<Long> layerIds) {
		this.layerIds = layerIds;
	}

	public String getTilePrefix() {
		return tilePrefix;
	}

	public void setTilePrefix(String tilePrefix) {
		this.tilePrefix = tilePrefix;
	}

	public int getTileQuality() {
		return tileQuality;
	}

	public void setTileQuality(int tileQuality) {
		this.tileQuality = tileQuality;
	}

	public long getActiveLayerId() {
		return activeLayerId;
	}

	public void setActiveLayerId(long activeLayerId) {
		this.activeLayerId = activeLayerId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getBaseLayer() {
		return baseLayer;
	}

	public void setBaseLayer(String baseLayer) {
		this.baseLayer = baseLayer;
	}
}

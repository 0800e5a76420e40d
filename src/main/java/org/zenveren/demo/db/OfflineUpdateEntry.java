/*
 * Holds one queued offline change as plain fields, which OfflineUpdatesDAO maps one to one onto
 * the offline_updates columns; nothing here checks the values.
 */
package org.zenveren.demo.db;

public class OfflineUpdateEntry {
	

	public static String UPDATE_TYPE_ADD_FEATURE = "AddFeature";
	public static String UPDATE_TYPE_EDIT_FEATURE = "EditFeature";
	public static String UPDATE_TYPE_EDIT_GEOMETRY = "EditGeometry";
	
	/**
	 * Mirrors the _id column. The DAO fills it when reading, but insert and update never write it,
	 * taking the id from SQLite or from an explicit argument instead.
	 */
	private long rowId;
	private String updateType;
	private String requestJson;
	private String objectJson;
	private String primaryId;
	private long layerId;
	private long linkedRowId;
	
	public long getRowId() {
		return rowId;
	}
	public void setRowId(long rowId) {
		this.rowId = rowId;
	}
	public String getUpdateType() {
		return updateType;
	}
	public void setUpdateType(String updateType) {
		this.updateType = updateType;
	}
	public String getRequestJson() {
		return requestJson;
	}
	public void setRequestJson(String requestJson) {
		this.requestJson = requestJson;
	}
	public long getLayerId() {
		return layerId;
	}
	public void setLayerId(long layerId) {
		this.layerId = layerId;
	}
	public String getPrimaryId() {
		return primaryId;
	}
	public void setPrimaryId(String primaryId) {
		this.primaryId = primaryId;
	}
	public String getObjectJson() {
		return objectJson;
	}
	public void setObjectJson(String objectJson) {
		this.objectJson = objectJson;
	}
	public long getLinkedRowId() {
		return linkedRowId;
	}
	public void setLinkedRowId(long linkedRowId) {
		this.linkedRowId = linkedRowId;
	}

}

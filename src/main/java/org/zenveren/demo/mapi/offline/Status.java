/*
 * Progress record of a tile preparation job as parsed by Gson from the status reply. The queue,
 * start and end times stay raw strings, and no parsing or checking is done here. percentageDone,
 * totalTiles and tilesPrepared stay 0 when their keys are absent from the JSON.
 */
package org.zenveren.demo.mapi.offline;

import com.google.gson.annotations.SerializedName;

public class Status {

	@SerializedName("status")
	private String status;

	/**
	 * Kept exactly as the server's text; nothing here converts these strings to times.
	 */
	@SerializedName("time_queued")
	private String timeQueued;

	@SerializedName("time_started")
	private String timeStarted;

	@SerializedName("time_ended")
	private String timeEnded;

	@SerializedName("percentagedone")
	private double percentageDone;

	@SerializedName("totaltiles")
	private int totalTiles;

	@SerializedName("tilesprepared")
	private int tilesPrepared;
	
	public String getStatus() {
		return status;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}
	
	public String getTimeQueued() {
		return timeQueued;
	}
	
	public void setTimeQueued(String timeQueued) {
		this.timeQueued = timeQueued;
	}
	
	public String getTimeStarted() {
		return timeStarted;
	}
	
	public void setTimeStarted(String timeStarted) {
		this.timeStarted = timeStarted;
	}
	
	public String getTimeEnded() {
		return timeEnded;
	}
	
	public void setTimeEnded(String timeEnded) {
		this.timeEnded = timeEnded;
	}
	
	public double getPercentageDone() {
		return percentageDone;
	}
	
	public void setPercentageDone(double percentageDone) {
		this.percentageDone = percentageDone;
	}
	
	public int getTotalTiles() {
		return totalTiles;
	}
	
	public void setTotalTiles(int totalTiles) {
		this.totalTiles = totalTiles;
	}
	
	public int getTilesPrepared() {
		return tilesPrepared;
	}
	
	public void setTilesPrepared(int tilesPrepared) {
		this.tilesPrepared = tilesPrepared;
	}
	
}

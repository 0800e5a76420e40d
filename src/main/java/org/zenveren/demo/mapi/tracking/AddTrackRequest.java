package org.zenveren.demo.mapi.tracking;

import org.zenveren.demo.mapi.BaseRequest;

/**
 * A location of the user for the map service's track log; serial and token come from the session.
 */
public class AddTrackRequest extends BaseRequest {
	private double latitude;
	private double longitude;
	private float accuracy;
	private double altitude;
	private float speed;
	private float bearing;
	private long time;
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}
	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}
	public void setSpeed(float speed) {
		this.speed = speed;
	}
	public void setBearing(float bearing) {
		this.bearing = bearing;
	}
	public void setTime(long time) {
		this.time = time;
	}
}

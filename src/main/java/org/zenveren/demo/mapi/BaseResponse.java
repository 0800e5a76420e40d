/*
 * Common reply fields that Gson fills from JSON: a message text and a qtime number.
 */
package org.zenveren.demo.mapi;

public class BaseResponse {
	private String message;
	private double qtime;
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public double getQtime() {
		return qtime;
	}
	public void setQtime(double qtime) {
		this.qtime = qtime;
	}
}

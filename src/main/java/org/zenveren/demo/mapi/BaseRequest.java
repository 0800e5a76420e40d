/*
 * Base for request bodies: copies the session's serial and token once at construction, so Gson
 * serializes them with every subclass.
 */
package org.zenveren.demo.mapi;

import org.zenveren.demo.Session;

public class BaseRequest {
	private String serial;
	private String token;
	public BaseRequest() {
		this.serial=getSerial();
		this.token=getToken();
	}
	public String getSerial() {
		return Session.getSession().getSerial();
	}
	public String getToken() {
		return Session.getSession().getToken();
	}
}

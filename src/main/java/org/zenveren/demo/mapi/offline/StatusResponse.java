/*
 * The response to an offline status query. It adds the status read from the JSON field "status".
 */
package org.zenveren.demo.mapi.offline;

import com.google.gson.annotations.SerializedName;

import org.zenveren.demo.mapi.BaseResponse;

public class StatusResponse extends BaseResponse {

	@SerializedName("status")
	private Status status;

	public Status getStatus() {
		return status;
	}
}

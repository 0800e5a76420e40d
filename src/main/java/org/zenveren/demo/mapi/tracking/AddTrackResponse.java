package org.zenveren.demo.mapi.tracking;

import org.zenveren.demo.mapi.BaseResponse;

/**
 * The map service's answer to a logged location; its message is "Success" when stored.
 */
public class AddTrackResponse extends BaseResponse {
}

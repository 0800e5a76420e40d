/*
 * The response to the offline prepare step, with only BaseResponse's fields.
 */
package org.zenveren.demo.mapi.offline;

import org.zenveren.demo.mapi.BaseResponse;

public class PrepareResponse extends BaseResponse {
}

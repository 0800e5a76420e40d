/*
 * A request for an offline download that carries only BaseRequest's fields.
 */
package org.zenveren.demo.mapi.offline;

import org.zenveren.demo.mapi.BaseRequest;

public class DownloadRequest extends BaseRequest {
}

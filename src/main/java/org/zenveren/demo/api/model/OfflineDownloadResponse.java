/*
 * Reply model adding nothing beyond the inherited ApiResponse part.
 */
package org.zenveren.demo.api.model;

public class OfflineDownloadResponse extends BaseResponse {
}

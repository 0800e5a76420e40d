/*
 * Reply of status: ApiResponse plus the progress result.
 */
package org.zenveren.demo.api.model;

public class OfflineStatusResponse extends BaseResponse {
    private OfflineStatusResult result;

    public OfflineStatusResult getResult() {
        return result;
    }
}

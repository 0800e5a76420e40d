/*
 * Reply of prepare: ApiResponse plus the guid of the started job.
 */
package org.zenveren.demo.api.model;

public class OfflinePrepareResponse extends BaseResponse {
    private OfflinePrepareResult result;

    public OfflinePrepareResult getResult() {
        return result;
    }
}

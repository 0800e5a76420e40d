/*
 * Reply of getAttribute, wrapping the generated OKResponseAttributesResult payload beside
 * ApiResponse.
 */
package org.zenveren.demo.api.model;

import io.swagger.client.model.OKResponseAttributesResult;

public class GetAttributeResponse extends BaseResponse {
    private OKResponseAttributesResult result;

    public OKResponseAttributesResult getResult() {
        return result;
    }
}

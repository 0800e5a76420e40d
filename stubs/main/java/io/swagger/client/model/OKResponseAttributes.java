// Stands in for the map service's generated client (io.swagger.client).
package io.swagger.client.model;

public class OKResponseAttributes {
    private ResultInfo resultInfo;
    private OKResponseAttributesResult result;

    public ResultInfo getResultInfo() {
        return resultInfo;
    }

    public OKResponseAttributesResult getResult() {
        return result;
    }
}

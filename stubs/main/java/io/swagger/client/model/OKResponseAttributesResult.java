// Stands in for the map service's generated client (io.swagger.client).
package io.swagger.client.model;

import java.util.List;

public class OKResponseAttributesResult {
    private List<OKResponseAttributesResultFields> fields;
    private OKResponseAttributesResultGeomResult geomResult;

    public List<OKResponseAttributesResultFields> getFields() {
        return fields;
    }

    public OKResponseAttributesResultGeomResult getGeomResult() {
        return geomResult;
    }
}

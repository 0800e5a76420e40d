// Stands in for the map service's generated client (io.swagger.client).
package io.swagger.client.model;

import com.github.filosganga.geogson.model.FeatureCollection;
import java.util.List;

public class OKResponseAttributesClosestResult {
    private List<OKResponseAttributesResultFields> fields;
    private FeatureCollection geomResult;

    public List<OKResponseAttributesResultFields> getFields() {
        return fields;
    }

    public FeatureCollection getGeomResult() {
        return geomResult;
    }
}

// Stands in for the map service's generated client (io.swagger.client).
package io.swagger.client.model;

import java.util.List;

public class OKResponseParamsLayerEditTemplatesResult {
    private List<EditTemplate> editTemplates;

    public List<EditTemplate> getEditTemplates() {
        return editTemplates;
    }
}

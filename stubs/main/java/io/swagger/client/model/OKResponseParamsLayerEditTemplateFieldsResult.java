// Stands in for the map service's generated client (io.swagger.client).
package io.swagger.client.model;

import java.util.List;

public class OKResponseParamsLayerEditTemplateFieldsResult {
    private List<EditTemplateField> editTemplateFields;

    public List<EditTemplateField> getEditTemplateFields() {
        return editTemplateFields;
    }
}

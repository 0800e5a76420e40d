/*
 * List of field definitions for a layer, returned by getLayerFields.
 */
package org.zenveren.demo.api.model;

import io.swagger.client.model.Field;

import java.util.List;

public class LayerFieldsResult {
    private List<Field> fields;

    public List<Field> getFields() {
        return fields;
    }
}

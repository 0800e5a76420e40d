// Stands in for the map service's generated client (io.swagger.client).
package io.swagger.client.model;

public class OKResponseAttributesResultFields {
    private String fieldName;
    private String fieldCaption;

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldCaption() {
        return fieldCaption;
    }
}

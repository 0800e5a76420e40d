// Stands in for the map service's generated client (io.swagger.client).
package io.swagger.client.model;

import java.io.Serializable;

/**
 * There are getters only; generated models also have setters and equals.
 */
public class EditTemplateField implements Serializable {
    private Field editTemplateFieldField;
    private String defaultValue;
    private String lookupValues;
    private Boolean nillable;

    public Field getEditTemplateFieldField() {
        return editTemplateFieldField;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getLookupValues() {
        return lookupValues;
    }

    public Boolean getNillable() {
        return nillable;
    }
}

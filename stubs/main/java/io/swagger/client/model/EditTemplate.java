// Stands in for the map service's generated client (io.swagger.client).
package io.swagger.client.model;

import java.io.Serializable;

/**
 * Some properties lack a getter or setter, while swagger-codegen emits both for each property, and
 * there is no equals.
 */
public class EditTemplate implements Serializable {
    private Long editTemplateId;
    private String editTemplateCaption;
    private String editTemplateDescription;
    private Boolean editTemplateDefault;

    public Long getEditTemplateId() {
        return editTemplateId;
    }

    public String getEditTemplateCaption() {
        return editTemplateCaption;
    }

    public void setEditTemplateCaption(String editTemplateCaption) {
        this.editTemplateCaption = editTemplateCaption;
    }

    public void setEditTemplateDescription(String editTemplateDescription) {
        this.editTemplateDescription = editTemplateDescription;
    }

    public Boolean getEditTemplateDefault() {
        return editTemplateDefault;
    }

    public void setEditTemplateDefault(Boolean editTemplateDefault) {
        this.editTemplateDefault = editTemplateDefault;
    }
}

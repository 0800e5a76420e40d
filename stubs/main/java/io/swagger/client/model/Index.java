// Stands in for the map service's generated client (io.swagger.client).
package io.swagger.client.model;

import java.io.Serializable;

/**
 * There is no getter for indexDescription and no equals or hashCode, unlike a generated model.
 */
public class Index implements Serializable {
    private Long indexId;
    private String indexCaption;
    private String indexDescription;
    private Boolean indexDefault;

    public Long getIndexId() {
        return indexId;
    }

    public void setIndexId(Long indexId) {
        this.indexId = indexId;
    }

    public String getIndexCaption() {
        return indexCaption;
    }

    public void setIndexCaption(String indexCaption) {
        this.indexCaption = indexCaption;
    }

    public void setIndexDescription(String indexDescription) {
        this.indexDescription = indexDescription;
    }

    public Boolean getIndexDefault() {
        return indexDefault;
    }

    @Override
    public String toString() {
        return indexCaption;
    }
}

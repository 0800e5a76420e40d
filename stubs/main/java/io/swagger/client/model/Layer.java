// Stands in for the map service's generated client (io.swagger.client).
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Many properties, such as layerType, layerOrder and canEditSpatial, have only a getter here, and
 * there is no equals or hashCode. swagger-codegen models carry a getter and a setter for every
 * property and compare all fields in equals.
 */
public class Layer implements Serializable {
    public enum LayerTypeEnum {
        OSM, NGI_AERIAL, TONER, @SerializedName("1MAP") _1MAP, WMS, GOOGLEHYBRID, GOOGLESATELLITE, GOOGLESTREET,
        BINGHYBRID, BINGAERIAL, BINGROAD, VECTOR, RASTER
    }

    public enum GeometryTypeEnum {
        POINT
    }

    private Long layerId;
    private String layerCaption;
    private LayerTypeEnum layerType;
    private GeometryTypeEnum geometryType;
    private Boolean isBaseLayer;
    private Boolean layerDefault;
    private Boolean visibility;
    private Integer layerOrder;
    private String layerGroup;
    private String layerStyle;
    private String attribution;
    private Double minScale;
    private Double maxScale;
    private Double opacity;
    private Boolean drawCache;
    private String primaryField;
    private String searchCaption;
    private Boolean canEditAttributes;
    private Boolean canEditSpatial;
    private Boolean withinSelector;

    public Long getLayerId() {
        return layerId;
    }

    public void setLayerId(Long layerId) {
        this.layerId = layerId;
    }

    public String getLayerCaption() {
        return layerCaption;
    }

    public void setLayerCaption(String layerCaption) {
        this.layerCaption = layerCaption;
    }

    public LayerTypeEnum getLayerType() {
        return layerType;
    }

    public GeometryTypeEnum getGeometryType() {
        return geometryType;
    }

    public Boolean getIsBaseLayer() {
        return isBaseLayer;
    }

    public void setIsBaseLayer(Boolean isBaseLayer) {
        this.isBaseLayer = isBaseLayer;
    }

    public Boolean getLayerDefault() {
        return layerDefault;
    }

    public Boolean getVisibility() {
        return visibility;
    }

    public void setVisibility(Boolean visibility) {
        this.visibility = visibility;
    }

    public Integer getLayerOrder() {
        return layerOrder;
    }

    public String getLayerGroup() {
        return layerGroup;
    }

    public String getLayerStyle() {
        return layerStyle;
    }

    public String getAttribution() {
        return attribution;
    }

    public Double getMinScale() {
        return minScale;
    }

    public Double getMaxScale() {
        return maxScale;
    }

    public Double getOpacity() {
        return opacity;
    }

    public void setOpacity(Double opacity) {
        this.opacity = opacity;
    }

    public Boolean getDrawCache() {
        return drawCache;
    }

    public String getPrimaryField() {
        return primaryField;
    }

    public String getSearchCaption() {
        return searchCaption;
    }

    public Boolean getCanEditAttributes() {
        return canEditAttributes;
    }

    public Boolean getCanEditSpatial() {
        return canEditSpatial;
    }

    public Boolean getWithinSelector() {
        return withinSelector;
    }

    @Override
    public String toString() {
        return layerCaption;
    }
}

// Stands in for the map service's generated client (io.swagger.client).
package io.swagger.client.model;

import java.io.Serializable;

/**
 * Most properties have only a getter, unlike swagger-codegen models, which have both accessors
 * plus equals and hashCode.
 */
public class Field implements Serializable {
    public enum FieldTypeEnum {
        STRING, BPCHAR, BARCODE, INT2, LONG, DOUBLE, MONEY, BOOLEAN, COLOR, DATE, TIMESTAMP, TIMESTAMPTZ, PHOTO,
        GPS_LAT, GPS_LON, GPS_PREC, USER_EMAIL, DEVICE_ID
    }

    private String fieldName;
    private String fieldCaption;
    private FieldTypeEnum fieldType;
    private Integer fieldSize;
    private Boolean visible;
    private Boolean editable;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldCaption() {
        return fieldCaption;
    }

    public void setFieldCaption(String fieldCaption) {
        this.fieldCaption = fieldCaption;
    }

    public FieldTypeEnum getFieldType() {
        return fieldType;
    }

    public Integer getFieldSize() {
        return fieldSize;
    }

    public Boolean getVisible() {
        return visible;
    }

    public Boolean getEditable() {
        return editable;
    }
}

/*
 * One layer filter as delivered inside LayerFiltersResult, with its id, caption, style,
 * description and default flag, all readable and settable. toString returns the caption, so any
 * view or list that shows a Filter through toString displays its caption, or null when none is
 * set.
 */
package org.zenveren.demo.api.model;

public class Filter {
    private long filterId;
    private String filterCaption;
    private String filterStyle;
    private String filterDescription;
    /**
     * Boxed, so it can be null as well as true or false; unboxing it without a null check throws.
     */
    private Boolean filterDefault;

    public long getFilterId() {
        return filterId;
    }

    public String getFilterCaption() {
        return filterCaption;
    }

    public String getFilterStyle() {
        return filterStyle;
    }

    public String getFilterDescription() {
        return filterDescription;
    }

    public Boolean getFilterDefault() {
        return filterDefault;
    }

    public void setFilterId(long filterId) {
        this.filterId = filterId;
    }

    public void setFilterCaption(String filterCaption) {
        this.filterCaption = filterCaption;
    }

    public void setFilterStyle(String filterStyle) {
        this.filterStyle = filterStyle;
    }

    public void setFilterDescription(String filterDescription) {
        this.filterDescription = filterDescription;
    }

    public void setFilterDefault(Boolean filterDefault) {
        this.filterDefault = filterDefault;
    }

    @Override
    public String toString() {
        return this.getFilterCaption();
    }
}

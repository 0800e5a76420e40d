/*
 * List of Filter objects for a layer, returned by getLayerFilters.
 */
package org.zenveren.demo.api.model;

import java.util.List;

public class LayerFiltersResult {
    private List<Filter> filters;

    public List<Filter> getFilters() {
        return filters;
    }
}

// Stands in for the map service's generated client (io.swagger.client).
package io.swagger.client.model;

import com.google.gson.JsonElement;

import java.util.Map;

public class FeatureBasic {
    private Map<String, JsonElement> properties;

    public void setProperties(Map<String, JsonElement> properties) {
        this.properties = properties;
    }
}

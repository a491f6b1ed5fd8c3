/*
 * Stand-in for the Mapbox Maps SDK's style layer (the SDK is a GL renderer that cannot run here): an id,
 * the id of the source it shows, its properties by name and its filter.
 */
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Layer {

    protected final String id;
    protected final String sourceId;
    protected final Map<String, PropertyValue<?>> properties = new LinkedHashMap<>();
    protected Expression filter;

    protected Layer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    public String getId() {
        return id;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setProperties(PropertyValue<?>... values) {
        for (PropertyValue<?> value : values) {
            properties.put(value.getName(), value);
        }
    }

    /** The value set for the style property name, or null. */
    public Object getPropertyValue(String name) {
        PropertyValue<?> value = properties.get(name);
        return value == null ? null : value.getValue();
    }

    public Expression getFilter() {
        return filter;
    }
}

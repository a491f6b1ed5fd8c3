/*
 * Stand-in for the Mapbox Maps SDK's layer property value (the SDK is a GL renderer that cannot run
 * here): a style property name with its value.
 */
package com.mapbox.mapboxsdk.style.layers;

public class PropertyValue<T> {

    protected final String name;
    protected final T value;

    public PropertyValue(String name, T value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public T getValue() {
        return value;
    }
}

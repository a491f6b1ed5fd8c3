/*
 * Stand-in for the Mapbox Maps SDK's style source (the SDK is a GL renderer that cannot run here): a
 * source id.
 */
package com.mapbox.mapboxsdk.style.sources;

public abstract class Source {

    protected final String id;

    protected Source(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}

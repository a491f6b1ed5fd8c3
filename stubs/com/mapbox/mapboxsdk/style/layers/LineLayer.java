/*
 * Stand-in for the Mapbox Maps SDK's line layer (the SDK is a GL renderer that cannot run here); see Layer.
 */
package com.mapbox.mapboxsdk.style.layers;

public class LineLayer extends Layer {

    public LineLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}

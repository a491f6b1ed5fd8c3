/*
 * Stand-in for the Mapbox Maps SDK's map-ready callback (the SDK is a GL renderer that cannot run here).
 */
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapboxMap mapboxMap);
}

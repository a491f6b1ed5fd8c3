/*
 * Stand-in for the Mapbox Maps SDK's CameraUpdate (the SDK is a GL renderer that cannot run here): works
 * out the camera position that a move to it gives on a map.
 */
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public interface CameraUpdate {
    CameraPosition getCameraPosition(MapboxMap mapboxMap);
}

/*
 * Stand-in for the Mapbox Maps SDK's CameraUpdateFactory (the SDK is a GL renderer that cannot run here):
 * camera updates to a position, to a new target, or to the zoom and centre that fit bounds into the map
 * view (Web Mercator, as the map's projection).
 */
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.Projection;

public final class CameraUpdateFactory {

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return mapboxMap -> cameraPosition;
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return mapboxMap -> new CameraPosition.Builder(mapboxMap.getCameraPosition()).target(latLng).build();
    }

    /**
     * The bounds fill the map view less the padding (in pixels) on each side, at the highest zoom
     * where they fit.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return mapboxMap -> {
            double west = Projection.x(bounds.getLonWest()), east = Projection.x(bounds.getLonEast());
            double north = Projection.y(bounds.getLatNorth()), south = Projection.y(bounds.getLatSouth());
            double width = Math.max(1, mapboxMap.getWidth() - 2 * padding);
            double height = Math.max(1, mapboxMap.getHeight() - 2 * padding);
            double scale = Math.min(width / Math.max(east - west, 1e-12), height / Math.max(south - north, 1e-12));
            LatLng center = new LatLng(Projection.latitude((north + south) / 2), (bounds.getLonWest() + bounds.getLonEast()) / 2);
            double zoom = Math.log(scale / Projection.TILE_SIZE) / Math.log(2);
            return new CameraPosition.Builder(mapboxMap.getCameraPosition()).target(center).zoom(zoom).build();
        };
    }
}

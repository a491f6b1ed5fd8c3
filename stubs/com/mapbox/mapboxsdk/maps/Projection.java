/*
 * Stand-in for the Mapbox Maps SDK's Projection (the SDK is a GL renderer that cannot run here): converts
 * between LatLng and pixels of the map view around the camera, with the spherical Web Mercator
 * projection on tiles of TILE_SIZE pixels.
 */
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class Projection {

    public static final double TILE_SIZE = 512;

    protected final MapboxMap mapboxMap;

    Projection(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    public PointF toScreenLocation(LatLng latLng) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        double scale = scale(camera.zoom);
        return new PointF((float) ((x(latLng.getLongitude()) - x(camera.target.getLongitude())) * scale + mapboxMap.getWidth() / 2.0),
                (float) ((y(latLng.getLatitude()) - y(camera.target.getLatitude())) * scale + mapboxMap.getHeight() / 2.0));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        double scale = scale(camera.zoom);
        double x = x(camera.target.getLongitude()) + (point.x - mapboxMap.getWidth() / 2.0) / scale;
        double y = y(camera.target.getLatitude()) + (point.y - mapboxMap.getHeight() / 2.0) / scale;
        return new LatLng(latitude(y), x * 360 - 180);
    }

    /** The size of the world in pixels at the zoom level. */
    public static double scale(double zoom) {
        return TILE_SIZE * Math.pow(2, zoom);
    }

    /** Mercator x of the longitude, 0 at 180 W to 1 at 180 E. */
    public static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Mercator y of the latitude, 0 at the north edge to 1 at the south edge. */
    public static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    public static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}

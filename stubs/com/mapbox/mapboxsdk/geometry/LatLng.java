/*
 * Stand-in for the Mapbox Maps SDK's LatLng (the SDK is a GL renderer that cannot run here): a latitude
 * and longitude in degrees.
 */
package com.mapbox.mapboxsdk.geometry;

import android.location.Location;

public class LatLng {

    protected final double latitude;
    protected final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public LatLng(Location location) {
        this(location.getLatitude(), location.getLongitude());
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        return "LatLng [latitude=" + latitude + ", longitude=" + longitude + "]";
    }
}

/*
 * Stand-in for the Mapbox Maps SDK's LatLngBounds (the SDK is a GL renderer that cannot run here): the
 * smallest box around the points included in its builder.
 */
package com.mapbox.mapboxsdk.geometry;

public class LatLngBounds {

    protected final double latNorth;
    protected final double lonEast;
    protected final double latSouth;
    protected final double lonWest;

    LatLngBounds(double latNorth, double lonEast, double latSouth, double lonWest) {
        this.latNorth = latNorth;
        this.lonEast = lonEast;
        this.latSouth = latSouth;
        this.lonWest = lonWest;
    }

    public double getLatNorth() {
        return latNorth;
    }

    public double getLatSouth() {
        return latSouth;
    }

    public double getLonEast() {
        return lonEast;
    }

    public double getLonWest() {
        return lonWest;
    }

    public static final class Builder {
        private double north = -90, east = -180, south = 90, west = 180;

        public Builder include(LatLng latLng) {
            north = Math.max(north, latLng.getLatitude());
            south = Math.min(south, latLng.getLatitude());
            east = Math.max(east, latLng.getLongitude());
            west = Math.min(west, latLng.getLongitude());
            return this;
        }

        /**
         * A single included point gives a zero-size box here, whereas the SDK's builder throws
         * InvalidLatLngBoundsException for fewer than two points; none at all gives
         * IllegalStateException.
         */
        public LatLngBounds build() {
            if (north < south) {
                throw new IllegalStateException("No LatLng included");
            }
            return new LatLngBounds(north, east, south, west);
        }
    }
}

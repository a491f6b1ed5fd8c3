/*
 * Stand-in for the Mapbox Maps SDK's CameraPosition (the SDK is a GL renderer that cannot run here): the
 * camera's target, zoom and tilt.
 */
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Unlike the SDK's CameraPosition, this one has no bearing, so toString and the copying Builder
 * carry only target, zoom and tilt.
 */
public final class CameraPosition {

    public final LatLng target;
    public final double zoom;
    public final double tilt;

    CameraPosition(LatLng target, double zoom, double tilt) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
    }

    @Override
    public String toString() {
        return "Target: " + target + ", Zoom:" + zoom + ", Tilt:" + tilt;
    }

    public static class Builder {
        private LatLng target;
        private double zoom;
        private double tilt;

        public Builder() {
        }

        public Builder(CameraPosition previous) {
            target = previous.target;
            zoom = previous.zoom;
            tilt = previous.tilt;
        }

        public Builder target(LatLng location) {
            target = location;
            return this;
        }

        public Builder zoom(double zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder tilt(double tilt) {
            this.tilt = tilt;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom, tilt);
        }
    }
}

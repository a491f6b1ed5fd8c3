/*
 * Stand-in for the Mapbox Maps SDK's GeoJsonOptions (the SDK is a GL renderer that cannot run here):
 * whether a GeoJSON source clusters its points, within which radius (pixels) and below which zoom.
 */
package com.mapbox.mapboxsdk.style.sources;

public class GeoJsonOptions {

    protected boolean cluster;
    protected int clusterRadius = 50;
    protected int maxZoom = 18;

    public GeoJsonOptions withCluster(boolean cluster) {
        this.cluster = cluster;
        return this;
    }

    public GeoJsonOptions withClusterRadius(int clusterRadius) {
        this.clusterRadius = clusterRadius;
        return this;
    }

    public GeoJsonOptions withMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
        return this;
    }

    public boolean isCluster() {
        return cluster;
    }

    public int getClusterRadius() {
        return clusterRadius;
    }

    public int getMaxZoom() {
        return maxZoom;
    }
}

/*
 * Stand-in for the Mapbox Maps SDK's GeoJsonSource (the SDK is a GL renderer that cannot run here): keeps
 * its FeatureCollection and options. A clustering source shows, below its maximum zoom, each group of
 * points within the cluster radius of a first point as one point feature at their mean position with
 * the properties cluster=true and point_count.
 */
package com.mapbox.mapboxsdk.style.sources;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.Projection;

import java.util.ArrayList;
import java.util.List;

public class GeoJsonSource extends Source {

    protected final FeatureCollection featureCollection;
    protected final GeoJsonOptions options;

    public GeoJsonSource(String id, FeatureCollection features) {
        this(id, features, new GeoJsonOptions());
    }

    public GeoJsonSource(String id, String geoJson, GeoJsonOptions options) {
        this(id, FeatureCollection.fromJson(geoJson), options);
    }

    protected GeoJsonSource(String id, FeatureCollection features, GeoJsonOptions options) {
        super(id);
        this.featureCollection = features;
        this.options = options;
    }

    public FeatureCollection getFeatureCollection() {
        return featureCollection;
    }

    public GeoJsonOptions getOptions() {
        return options;
    }

    /**
     * The features as shown at the zoom level.
     */
    public List<Feature> getRenderedFeatures(double zoom) {
        List<Feature> features = new ArrayList<>(featureCollection.features());
        if (!options.isCluster() || zoom >= options.getMaxZoom()) {
            return features;
        }
        double scale = Projection.scale(zoom);
        List<Feature> rendered = new ArrayList<>();
        while (!features.isEmpty()) {
            Feature first = features.remove(0);
            if (!(first.geometry() instanceof Point)) {
                rendered.add(first);
                continue;
            }
            Point point = (Point) first.geometry();
            List<Point> group = new ArrayList<>();
            group.add(point);
            for (int i = features.size() - 1; i >= 0; i--) {
                if (features.get(i).geometry() instanceof Point) {
                    Point other = (Point) features.get(i).geometry();
                    double dx = (Projection.x(other.longitude()) - Projection.x(point.longitude())) * scale;
                    double dy = (Projection.y(other.latitude()) - Projection.y(point.latitude())) * scale;
                    if (Math.hypot(dx, dy) <= options.getClusterRadius()) {
                        group.add(other);
                        features.remove(i);
                    }
                }
            }
            if (group.size() == 1) {
                rendered.add(first);
            } else {
                double longitude = 0, latitude = 0;
                for (Point member : group) {
                    longitude += member.longitude() / group.size();
                    latitude += member.latitude() / group.size();
                }
                JsonObject properties = new JsonObject();
                properties.addProperty("cluster", true);
                properties.addProperty("point_count", group.size());
                rendered.add(Feature.fromGeometry(Point.fromLngLat(longitude, latitude), properties));
            }
        }
        return rendered;
    }
}

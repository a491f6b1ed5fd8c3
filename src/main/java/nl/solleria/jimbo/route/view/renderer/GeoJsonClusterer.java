/*
 * Shows routepoints on a Mapbox map using two GeoJSON sources: one with clustering enabled and one
 * without. setClusterData rebuilds everything. It indexes the points by combined id for click
 * lookup, removes the previous layers and sources, and adds new sources. It then adds one symbol
 * layer per point, whose icon the ImageGenerator supplies asynchronously under that id, and
 * finally a circle layer and a count layer for clusters. The styling setters rebuild only those
 * two cluster layers. As a map click listener, the class finds the rendered features under a tap
 * and passes a cluster or routepoint hit to the matching listener.
 */
package nl.solleria.jimbo.route.view.renderer;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.support.annotation.NonNull;
import android.util.Log;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nl.solleria.jimbo.route.model.Routepoint;
import nl.solleria.jimbo.route.util.Callback;

import org.apache.commons.lang3.StringUtils;

import static com.mapbox.mapboxsdk.style.expressions.Expression.all;
import static com.mapbox.mapboxsdk.style.expressions.Expression.eq;
import static com.mapbox.mapboxsdk.style.expressions.Expression.get;
import static com.mapbox.mapboxsdk.style.expressions.Expression.has;
import static com.mapbox.mapboxsdk.style.expressions.Expression.not;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleRadius;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleStrokeColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleStrokeWidth;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAllowOverlap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAnchor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textField;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textFont;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textSize;

public class GeoJsonClusterer implements MapboxMap.OnMapClickListener {

    protected MapboxMap mapboxMap;

    /**
     * iconSize sets the clustering radius of the clustered source, half of it sets the cluster
     * circle radius, and half of it sets the count text size. For example, 50 gives a clustering
     * radius of 50, a circle radius of 25 and text size 25.
     */
    protected float iconSize = 50;
    protected float clusterOutlineWidth = 4;
    protected String clusterOutlineColor = "#ffffff";
    protected String clusterColor = "#ff0000";
    protected String clusterFont = "FF Din Round Pro Bold";
    protected String clusterTextColor = "#ffffff";

    protected Source clusterSource;
    protected Source nonclusterSource;
    protected Layer clusterLayer;
    protected Layer numbersLayer;
    protected Layer nonclusteredLayer;

    protected ImageGenerator imageGenerator;
    /**
     * Both maps are keyed by combined id and read by onMapClick to turn a tapped feature's id
     * property back into a Routepoint.
     */
    protected HashMap<String, Routepoint> routepoints = new HashMap<>();
    protected HashMap<String, Routepoint> nonClusteredRoutepoints = new HashMap<>();
    protected OnClusterClickListener onClusterClickListener;
    protected OnRoutepointClickListener onRoutepointClickListener;

    /**
     * Holds the ids of the per-point symbol layers, which are also the ids of their icon images,
     * so setClusterData can remove those layers on the next call.
     */
    protected List<String> layerIds = new ArrayList<>();

    public interface ImageGenerator {
        void generateImage(Routepoint routepoint, Callback<Bitmap> callback);
    }

    public interface OnClusterClickListener {
        void onClick(double latitude, double longitude);
    }

    public interface OnRoutepointClickListener {
        void onClick(Routepoint routepoint);
    }

    public GeoJsonClusterer(@NonNull MapboxMap map, @NonNull ImageGenerator imageGenerator) {
        this.mapboxMap = map;
        this.imageGenerator = imageGenerator;

        this.mapboxMap.addOnMapClickListener(this);
    }

    /**
     * Each styling setter rebuilds the cluster layers, which does nothing before setClusterData
     * has created the cluster source. A new iconSize reaches the source's clustering radius only
     * on the next setClusterData.
     */
    public void setIconSize(float iconSize) {
        this.iconSize = iconSize;
        this.recreateClusterLayers();
    }

    public void setClusterOutlineColor(String clusterOutlineColor) {
        this.clusterOutlineColor = clusterOutlineColor;
        this.recreateClusterLayers();
    }

    public void setClusterOutlineWidth(float clusterOutlineWidth) {
        this.clusterOutlineWidth = clusterOutlineWidth;
        this.recreateClusterLayers();
    }

    public void setClusterColor(String clusterColor) {
        this.clusterColor = clusterColor;
        this.recreateClusterLayers();
    }

    public void setClusterFont(String clusterFont) {
        this.clusterFont = clusterFont;
        this.recreateClusterLayers();
    }

    public void setClusterTextColor(String clusterTextColor) {
        this.clusterTextColor = clusterTextColor;
        this.recreateClusterLayers();
    }

    public void setOnClusterClickListener(OnClusterClickListener onClusterClickListener) {
        this.onClusterClickListener = onClusterClickListener;
    }

    public void setOnRoutepointClickListener(OnRoutepointClickListener onRoutepointClickListener) {
        this.onRoutepointClickListener = onRoutepointClickListener;
    }

    public float getIconSize() {
        return iconSize;
    }

    public String getClusterOutlineColor() {
        return clusterOutlineColor;
    }

    public float getClusterOutlineWidth() {
        return clusterOutlineWidth;
    }

    public String getClusterColor() {
        return clusterColor;
    }

    public String getClusterFont() {
        return clusterFont;
    }

    public OnClusterClickListener getOnClusterClickListener() {
        return onClusterClickListener;
    }

    public OnRoutepointClickListener getOnRoutepointClickListener() {
        return onRoutepointClickListener;
    }

    /**
     * If two points in a list share a combined id, the later one replaces the earlier one in the
     * lookup map.
     */
    public void setClusterData(List<? extends Routepoint> clusters, List<? extends Routepoint> nonClusters) {
        routepoints.clear();
        nonClusteredRoutepoints.clear();
        for (Routepoint routepoint : clusters) {
            routepoints.put(routepoint.getCombinedId(), routepoint);
        }

        for (Routepoint routepoint : nonClusters) {
            nonClusteredRoutepoints.put(routepoint.getCombinedId(), routepoint);
        }

        // All layers built on the previous sources are removed before those sources are removed.
        for (String layerId : layerIds) {
            this.mapboxMap.removeLayer(layerId);
        }
        if (clusterLayer != null) {
            this.mapboxMap.removeLayer(clusterLayer);
        }
        if (numbersLayer != null) {
            this.mapboxMap.removeLayer(numbersLayer);
        }

        // This is reset so that createIconLayers records the first newly created point layer as
        // the anchor for layering.
        nonclusteredLayer = null;

        if (clusterSource != null) {
            mapboxMap.removeSource(clusterSource);
        }
        if (nonclusterSource != null) {
            mapboxMap.removeSource(nonclusterSource);
        }

        // The clustered source's clustering radius is iconSize in pixels, and both sources get a
        // maxzoom of 30.
        nonclusterSource = dataToShapeSource(nonClusters, "nonclusters", false, (int)iconSize, 30);
        clusterSource = dataToShapeSource(clusters, "clusters", true, (int)iconSize, 30);

        layerIds = new ArrayList<>();
        mapboxMap.addSource(nonclusterSource);
        mapboxMap.addSource(clusterSource);

        // Layer order: the non-clustered point layers are added on top, and the first becomes
        // nonclusteredLayer. Clustered-source point layers are then inserted below it, and the
        // cluster circles go below that anchor. If nonClusters is empty, the anchor is still null
        // when the second call is made, so those point layers go on top, and the first of them
        // becomes the anchor for the circles.
        createIconLayers(nonClusters, nonclusterSource.getId(), null);
        createIconLayers(clusters, clusterSource.getId(), nonclusteredLayer);
        this.recreateClusterLayers();
    }

    private Source dataToShapeSource(List<? extends Routepoint> routepoints, String name, boolean cluster, int clusterRadius, int clusterMaxZoom) {
        String data = dataToGeojson(routepoints);
        return new GeoJsonSource(name, data, new GeoJsonOptions()
                .withCluster(cluster)
                .withClusterRadius(clusterRadius)
                .withMaxZoom(clusterMaxZoom));
    }

    private String dataToGeojson(List<? extends Routepoint> routepoints) {
        List<String> featureStrings = new ArrayList<>();
        for (Routepoint routepoint : routepoints) {
            String id = routepoint.getCombinedId();
            // This is Class.toString, so the value reads like "class" followed by the fully
            // qualified class name. It is stored only as a feature property.
            String type = routepoint.getClass() + "";
            // GeoJSON puts longitude before latitude in Point coordinates.
            String featureString = "{ \"type\": \"Feature\", \"properties\": { \"id\": \"" + id + "\", \"type\": \"" + type + "\" }, \"geometry\": { \"type\": \"Point\", \"coordinates\": [" + routepoint.getLocation().getLng() + ", " + routepoint.getLocation().getLat() + "] } }";
            Log.d("JsonClusterer", "Adding feature " + featureString + " for id " + id);
            featureStrings.add(featureString);
        }
        // An empty list yields a FeatureCollection with an empty features array.
        return "{ \"type\": \"FeatureCollection\", \"features\": [ " + StringUtils.join(featureStrings, ",") + "] }";
    }

    protected void recreateClusterLayers() {
        if (clusterSource == null) return;

        if (clusterLayer != null) {
            mapboxMap.removeLayer(clusterLayer);
        }
        if (numbersLayer != null) {
            mapboxMap.removeLayer(numbersLayer);
        }

        // Both layers reuse the fixed ids "clusters" and "cluster_numbers", which is why the old
        // ones are removed above before these are added.
        clusterLayer = createClusterLayer(clusterSource.getId());
        numbersLayer = createClusterNumbersLayer(clusterSource.getId());

        if (nonclusteredLayer != null) {
            // Cluster circles sit below the point icons, while the count layer is added last so
            // the numbers are drawn over the circles.
            mapboxMap.addLayerBelow(clusterLayer, nonclusteredLayer.getId());
        } else {
            mapboxMap.addLayer(clusterLayer);
        }
        mapboxMap.addLayer(numbersLayer);
    }

    protected void createIconLayers(List<? extends Routepoint> routepoints, String sourceId, Layer baseLayer) {
        for (final Routepoint routepoint : routepoints) {
            String id = routepoint.getCombinedId();
            // The combined id serves as the layer id, the filter value and the image name. The
            // icon appears only once the generator's callback has added an image under that id.
            Layer layer = createIconLayer(id, sourceId, id);

            if (nonclusteredLayer == null) {
                nonclusteredLayer = layer;
            }

            if (baseLayer != null) {
                mapboxMap.addLayerBelow(layer, baseLayer.getId());
            } else {
                mapboxMap.addLayer(layer);
            }
            // The callback may run after this method returns, and it can run again for the same
            // id. Each time, the new bitmap replaces the image the layer shows.
            imageGenerator.generateImage(routepoint, bitmap -> {
                Log.d("JsonClusterer", "Adding bitmap " + bitmap + " for id " + id);
                mapboxMap.removeImage(id); // replace any previous image for this id
                mapboxMap.addImage(id, bitmap);
            });
            layerIds.add(id);
        }
    }

    protected Layer createClusterLayer(String sourceId) {
        // The has("cluster") filter limits the layer to the cluster features that the source's
        // clustering creates.
        return new CircleLayer("clusters", sourceId).withProperties(
                circleRadius(iconSize / 2),
                circleStrokeColor(clusterOutlineColor),
                circleStrokeWidth(clusterOutlineWidth),
                circleColor(clusterColor)
        ).withFilter(has("cluster"));
    }

    protected Layer createClusterNumbersLayer(String sourceId) {
        // The text "{point_count}" is replaced by each cluster's point_count property, which gives
        // the number of points in that cluster.
        return new SymbolLayer("cluster_numbers", sourceId).withProperties(
                textFont(new String[]{clusterFont }),
                        textColor(clusterTextColor),
                        textSize(iconSize / 2),
                        iconAllowOverlap(true),
                        textField("{point_count}")
                ).withFilter(has("cluster"));
    }

    private Layer createIconLayer(String id, String sourceId, String markerId) {
        // Each layer shows only the unclustered feature whose id property equals this point's id.
        // The bottom anchor places the icon's bottom edge on the coordinate.
        return new SymbolLayer(id, sourceId)
                .withProperties(
                        iconAnchor("bottom"),
                        iconAllowOverlap(true),
                        iconImage(markerId)
                ).withFilter(
                        all(
                                not(has("cluster")),
                                eq(get("id"), id)
                        )
                );
    }

    @Override
    public void onMapClick(@NonNull LatLng point) {
        // The tapped coordinate is converted to a screen pixel, because queryRenderedFeatures
        // searches by screen position across the rendered layers.
        PointF pointf = mapboxMap.getProjection().toScreenLocation(point);

        List<Feature> features = mapboxMap.queryRenderedFeatures(pointf);


        // The first feature that is handled ends the loop. A cluster hit with no cluster listener
        // set falls through to the id lookup, and a routepoint hit with no routepoint listener set
        // is not handled.
        for (Feature feature : features) {
            if (feature.hasNonNullValueForProperty("cluster") && feature.getBooleanProperty("cluster") == Boolean.TRUE
                    && onClusterClickListener != null) {
                onClusterClickListener.onClick(point.getLatitude(), point.getLongitude());
                return;
            } else {
                if (feature.hasProperty("id") && onRoutepointClickListener != null) {
                    // The id is looked up in the clustered-source map first and then in the
                    // non-clustered map. An id found in neither map lets the loop try the next
                    // feature.
                    Routepoint routepoint = routepoints.get(feature.getStringProperty("id"));
                    if (routepoint != null) {
                        onRoutepointClickListener.onClick(routepoint);
                        return;
                    } else {
                        Routepoint nonClusteredRoutepoint = nonClusteredRoutepoints.get(feature.getStringProperty("id"));
                        if (nonClusteredRoutepoint != null) {
                            onRoutepointClickListener.onClick(nonClusteredRoutepoint);
                            return;
                        }
                    }
                }
            }
        }
    }
}

/*
 * Stand-in for the Mapbox Maps SDK's MapboxMap (the SDK is a GL renderer whose native library cannot load
 * here). It renders nothing; it keeps the style's layers and sources (read from the style file), the
 * sources, layers and images the code adds, the camera and the UI settings, and answers from them:
 * queryRenderedFeatures gives the GeoJSON point features (clustered at the camera's zoom) that a layer
 * shows near the screen point.
 */
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.support.annotation.NonNull;
import android.util.Log;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MapboxMap {

    protected static final String TAG = "MapboxMap";
    public static final double MAX_ZOOM = 25.5;
    /** Pixels around a screen point within which a point feature counts as hit. */
    protected static final float HIT_RADIUS = 25;

    public interface OnMapClickListener {
        void onMapClick(@NonNull LatLng point);
    }

    public interface OnScrollListener {
        void onScroll();
    }

    protected final MapView mapView;
    protected final Projection projection = new Projection(this);
    protected final UiSettings uiSettings = new UiSettings();
    protected final LocationComponent locationComponent = new LocationComponent();
    protected CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).build();
    protected String styleUrl;
    protected boolean styleLoaded;
    /** Bottom to top. */
    protected final List<Layer> layers = new ArrayList<>();
    protected final Map<String, Source> sources = new LinkedHashMap<>();
    protected final Map<String, Bitmap> images = new HashMap<>();
    protected final List<OnMapClickListener> onMapClickListeners = new ArrayList<>();
    protected final List<OnScrollListener> onScrollListeners = new ArrayList<>();

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * Loads the style file ("file:" URLs) and puts its sources and layers on the map in place of
     * the previous style's. A style that cannot be read leaves the map without a style.
     */
    public void setStyleUrl(String url) {
        styleUrl = url;
        styleLoaded = false;
        layers.clear();
        sources.clear();
        try {
            File file = new File("/" + url.substring(url.indexOf(':') + 1).replaceFirst("^/+", ""));
            JSONObject style = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            JSONObject styleSources = style.optJSONObject("sources");
            for (Iterator<String> ids = styleSources == null ? Collections.<String>emptyIterator() : styleSources.keys(); ids.hasNext(); ) {
                String id = ids.next();
                sources.put(id, new Source(id) {
                });
            }
            JSONArray styleLayers = style.getJSONArray("layers");
            for (int i = 0; i < styleLayers.length(); i++) {
                JSONObject layer = styleLayers.getJSONObject(i);
                layers.add(new Layer(layer.getString("id"), layer.optString("source", null)) {
                });
            }
            styleLoaded = true;
        } catch (IOException | JSONException | RuntimeException e) {
            Log.e(TAG, "Cannot load style " + url, e);
        }
    }

    public String getStyleUrl() {
        return styleUrl;
    }

    public boolean isStyleLoaded() {
        return styleLoaded;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    public Projection getProjection() {
        return projection;
    }

    public int getWidth() {
        return mapView.getWidth();
    }

    public int getHeight() {
        return mapView.getHeight();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** Nothing is drawn, so the camera takes its new position at once. */
    public void animateCamera(CameraUpdate update) {
        CameraPosition position = update.getCameraPosition(this);
        cameraPosition = new CameraPosition.Builder(position).zoom(Math.max(0, Math.min(MAX_ZOOM, position.zoom))).build();
    }

    public void animateCamera(CameraUpdate update, int durationMs) {
        animateCamera(update);
    }

    public void easeCamera(CameraUpdate update) {
        animateCamera(update);
    }

    public void addSource(Source source) {
        if (sources.containsKey(source.getId())) {
            throw new IllegalStateException("Source " + source.getId() + " already exists");
        }
        sources.put(source.getId(), source);
    }

    public Source getSource(String id) {
        return sources.get(id);
    }

    /**
     * A source that a layer still uses is not removed.
     */
    public boolean removeSource(Source source) {
        for (Layer layer : layers) {
            if (source.getId().equals(layer.getSourceId())) {
                Log.w(TAG, "Source " + source.getId() + " is in use by layer " + layer.getId());
                return false;
            }
        }
        return sources.remove(source.getId()) != null;
    }

    public void addLayer(Layer layer) {
        addLayerAt(layer, layers.size());
    }

    /**
     * A layer below a layer id the map does not hold goes on top.
     */
    public void addLayerBelow(Layer layer, String below) {
        Layer belowLayer = getLayer(below);
        addLayerAt(layer, belowLayer == null ? layers.size() : layers.indexOf(belowLayer));
    }

    protected void addLayerAt(Layer layer, int index) {
        if (getLayer(layer.getId()) != null) {
            throw new IllegalStateException("Layer " + layer.getId() + " already exists");
        }
        layers.add(index, layer);
    }

    public Layer getLayer(String layerId) {
        for (Layer layer : layers) {
            if (layer.getId().equals(layerId)) {
                return layer;
            }
        }
        return null;
    }

    /** Bottom to top. */
    public List<Layer> getLayers() {
        return new ArrayList<>(layers);
    }

    public Layer removeLayer(String layerId) {
        Layer layer = getLayer(layerId);
        layers.remove(layer);
        return layer;
    }

    public boolean removeLayer(Layer layer) {
        return removeLayer(layer.getId()) != null;
    }

    public void addImage(String name, Bitmap image) {
        images.put(name, image);
    }

    public void removeImage(String name) {
        images.remove(name);
    }

    public Bitmap getImage(String name) {
        return images.get(name);
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        onMapClickListeners.add(listener);
    }

    public void addOnScrollListener(OnScrollListener listener) {
        onScrollListeners.add(listener);
    }

    /**
     * The point features near the screen point that the layers show, top layer first.
     */
    public List<Feature> queryRenderedFeatures(PointF point) {
        List<Feature> features = new ArrayList<>();
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            Source source = sources.get(layer.getSourceId());
            if (!(source instanceof GeoJsonSource)) {
                continue;
            }
            for (Feature feature : ((GeoJsonSource) source).getRenderedFeatures(cameraPosition.zoom)) {
                if (feature.geometry() instanceof Point && (layer.getFilter() == null || layer.getFilter().matches(feature))) {
                    Point geometry = (Point) feature.geometry();
                    PointF at = projection.toScreenLocation(new LatLng(geometry.latitude(), geometry.longitude()));
                    if (Math.hypot(at.x - point.x, at.y - point.y) <= HIT_RADIUS) {
                        features.add(feature);
                    }
                }
            }
        }
        return features;
    }

    void click(PointF point) {
        LatLng latLng = projection.fromScreenLocation(point);
        for (OnMapClickListener listener : new ArrayList<>(onMapClickListeners)) {
            listener.onMapClick(latLng);
        }
    }

    void scroll(float dx, float dy) {
        LatLng target = projection.fromScreenLocation(new PointF(getWidth() / 2f + dx, getHeight() / 2f + dy));
        cameraPosition = new CameraPosition.Builder(cameraPosition).target(target).build();
        for (OnScrollListener listener : new ArrayList<>(onScrollListeners)) {
            listener.onScroll();
        }
    }
}

/*
 * Hosts an osmdroid map, created in code, and a RouteTooltipView child that is picked up after
 * inflation, and shows one clustered marker per route at the route's start location. setRoutes
 * replaces the clustering overlay, rebuilds the markers, builds one bounding box from all route
 * boxes and zooms the map to fit it. Tapping a marker shows that route in the tooltip and restarts
 * its auto-hide timer. Tapping the tooltip passes its route to every registered
 * RouteSelectedListener. setMarkerFactory and inflation must both happen before setRoutes, because
 * setRoutes uses the factory and the tooltip without null checks.
 */
package nl.solleria.jimbo.route.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.general.BoundingBox;
import nl.solleria.jimbo.overlay.ZoomingMarkerClusterer;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.route.util.RouteIconFactory;

import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * Shows a map with routes
 */
public class RoutesMapView extends RelativeLayout {
    protected static final String TAG = "routesMapView";
    protected MapView mapView;
    protected ZoomingMarkerClusterer routesClusterer;
    protected RouteIconFactory markerFactory;
    protected RouteTooltipView routeTooltipView;
    /** The total boundingbox that covers all routes */
    protected BoundingBox boundingBox = BoundingBox.emptyBoundingBox;
    protected List<RoutesListView.RouteSelectedListener> routeSelectedListeners = new ArrayList<>();
    /** Handler to remove tooltip after certain time */
    protected Runnable tooltipHider;

    public RoutesMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public RoutesMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    @TargetApi(21)
    public RoutesMapView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context);
    }

    /**
     * If several RouteTooltipView children exist, the last one found is kept. bringToFront draws
     * it above the map, which initialize added as a child during construction. dismiss(false)
     * makes it start hidden.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof RouteTooltipView) {
                routeTooltipView = (RouteTooltipView) getChildAt(i);
                routeTooltipView.bringToFront();
                routeTooltipView.dismiss(false);
                routeTooltipView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reports whichever route the tooltip holds at click time, which is the
                        // marker tapped last.
                        notifyListeners(routeTooltipView.getRoute());
                    }
                });
            }
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    public void addRouteSelectedListener(RoutesListView.RouteSelectedListener listener) {
        routeSelectedListeners.add(listener);
    }

    public void removeRouteSelectedListener(RoutesListView.RouteSelectedListener listener) {
        routeSelectedListeners.remove(listener);
    }

    /**
     * Listeners are called in the order they were registered, each with the same route.
     */
    protected void notifyListeners(Route route) {
        for (RoutesListView.RouteSelectedListener listener : routeSelectedListeners) {
            listener.onRouteSelected(route);
        }
    }

    public void setMarkerFactory(RouteIconFactory markerFactory) {
        this.markerFactory = markerFactory;
    }

    /**
     * Static so it can act on any MapView. Our BoundingBox is converted into osmdroid's, whose
     * constructor takes north, east, south, west, so the north-east corner gives the first two
     * values.
     */
    public static void zoomToBoundingBox(final MapView mapView, BoundingBox boundingBox, final boolean animated) {
        final org.osmdroid.util.BoundingBox bb = new org.osmdroid.util.BoundingBox(boundingBox.getNorthEast().getLatitude(),
                boundingBox.getNorthEast().getLongitude(), boundingBox.getSouthWest().getLatitude(),
                boundingBox.getSouthWest().getLongitude());
        Log.d(TAG, "Zooming to " + boundingBox.getNorthEast().getLatitude() + "," + boundingBox.getNorthEast().getLongitude()
                + "," + boundingBox.getSouthWest().getLatitude() + "," + boundingBox.getSouthWest().getLongitude());
        // First zoom to default to make sure map is active
        if (mapView.getZoomLevel() == 0) {
            mapView.getController().setZoom(10);
        }
        // A zero screen height means the map has not been laid out yet. A zoom then would fit the
        // box into no space, so the zoom waits for the next global layout.
        if (mapView.getScreenRect(null).height() > 0) {
            mapView.zoomToBoundingBox(bb, animated);
        } else { // mapview not ready, plan scheduled zoom
            mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mapView.zoomToBoundingBox(bb, animated);
                    // The listener removes itself, so the deferred zoom runs once and not on every
                    // later layout.
                    mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

    }

    /**
     * Boxed return types let these three getters return null when no MapView exists, which happens
     * in edit mode.
     */
    public Integer getZoomLevel() {
        return mapView != null ? mapView.getZoomLevel() : null;
    }

    public Double getCenterLatitude() {
        return mapView != null ? mapView.getMapCenter().getLatitude() : null;
    }

    public Double getCenterLongitude() {
        return mapView != null ? mapView.getMapCenter().getLongitude() : null;
    }

    protected void initialize(Context context) {
        // Layout previews in edit mode get no map, so mapView stays null there.
        if (!isInEditMode()) {
            mapView = new MapView(context);
            mapView.setTilesScaledToDpi(true);
            mapView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            mapView.setClickable(true);
            mapView.setEnabled(true);
            mapView.setBuiltInZoomControls(false);
            mapView.setMultiTouchControls(true);

            // Tiles use zoom levels 0 to 19, are 256 px, end in .png and come from a single base
            // URL read from resources; the last argument is the attribution text.
            XYTileSource tileSource = new XYTileSource("Mapnik",
                    0, 19, 256, ".png", new String[]{
                    getResources().getString(R.string.solleria_tileserver)},
                    "© OpenStreetMap contributors");
            mapView.setTileSource(tileSource);

            addView(mapView);
        }
    }

    public void zoomToShowAllRoutes() {
        this.mapView.invalidate();
        // Zoom onto farthest markers
        if (this.boundingBox != BoundingBox.emptyBoundingBox) {
            zoomToBoundingBox(this.mapView, boundingBox, false);
        }
    }

    /**
     * The old clusterer is removed and a new one is built on each call, so markers from an earlier
     * list never stay on the map.
     */
    public void setRoutes(List<Route> aRouteList, Blackboard aBlackboard) {
        // remove the previous markers clusterer
        if(routesClusterer != null){
            mapView.getOverlayManager().remove(routesClusterer);
        }
        // add the route markers clusterer
        routesClusterer = new ZoomingMarkerClusterer(getContext());
        Bitmap clusterIcon = markerFactory.getBitmapForCluster();

        // Set the cluster marker = the amount of routes
        routesClusterer.setIcon(clusterIcon);

        // Distance needed for route markers to cluster: marker width + 10 x 2
        routesClusterer.setRadius(clusterIcon.getWidth() + 20);
        mapView.getOverlayManager().add(routesClusterer);
        // The tooltip is hidden because its route may not be in the new list.
        routeTooltipView.dismiss(true);
        routeTooltipView.setBlackboard(aBlackboard);

        routesClusterer.getItems().clear();

        boundingBox = BoundingBox.emptyBoundingBox;
        // Add all routes to the map
        for (final Route route : aRouteList) {
            // Each route's whole bounding box is merged in, not just its start point, so the final
            // zoom shows complete routes.
            boundingBox = boundingBox.extend(route.getBbox());
            routesClusterer.add(createRouteMarker(route));
        }

        routesClusterer.invalidate();
        zoomToShowAllRoutes();
    }

    /**
     * The marker sits at the route's start coordinates. The route is captured in the click
     * listener, so a tap always reaches the matching route.
     */
    protected Marker createRouteMarker(final Route route) {
        Marker marker = new Marker(mapView);
        GeoPoint geoPoint = new GeoPoint(route.getStartLocation().getLocation().getLat(),
                route.getStartLocation().getLocation().getLng());

        marker.setIcon(markerFactory.getDrawableIconForRoute(route));
        marker.setPosition(geoPoint);
        marker.setOnMarkerClickListener((clickedMarker, mapView) -> onRouteClicked(route));
        return marker;
    }

    /**
     * The tooltip now shows this route. Returns false, which becomes the marker click listener's
     * return value.
     */
    protected boolean onRouteClicked(Route route) {
        routeTooltipView.setRoute(route, true);

        // The hider is created once and reused. removeCallbacks matches by instance, so a later
        // tap can cancel the earlier pending hide.
        if (tooltipHider == null) {
            tooltipHider = () -> routeTooltipView.dismiss(true);
        }
        // kill previous callbacks, then schedule the auto-hide
        routeTooltipView.removeCallbacks(tooltipHider);
        routeTooltipView.postDelayed(tooltipHider, getResources().getInteger(R.integer.AUTOHIDE_DELAY));
        return false;
    }
}

/*
 * Shows a route on a Mapbox map, turns location fixes into proximity alerts, and lets the user
 * switch between a whole-route overview and a zoomed route mode that can follow the user's
 * position. onCreate builds the views, registers a location listener with the shared tracking
 * service and loads the route's local map style; onMapReady then stores the map, calls init to
 * fetch route details and wires the location component to a LocationEngineAdapter. update draws
 * routepoint clusters and proximity alerts, then the route line parts, skipping work already done
 * for the same data. The nested listener forwards each fix to the adapter, the location component
 * and, in follow mode, the camera, and turns entered alerts into a notification, a tooltip and a
 * tracking event. mapboxMap and locationComponent stay null until onMapReady, so the methods that
 * use them check for null first.
 */
package nl.solleria.jimbo.route.activity;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatDelegate;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.mapbox.android.telemetry.TelemetryEnabler;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import nl.solleria.jimbo.general.GeoPoint;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.location.LocationEngineAdapter;
import nl.solleria.jimbo.route.model.InstructionRoutepoint;
import nl.solleria.jimbo.route.model.MediaRoutepoint;
import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.route.model.RoutePart;
import nl.solleria.jimbo.route.model.Routepoint;
import nl.solleria.jimbo.route.model.SpotRoutepoint;
import nl.solleria.jimbo.route.util.MaterialRouteIconFactory;
import nl.solleria.jimbo.route.util.RouteIconFactory;
import nl.solleria.jimbo.route.util.RouteIconFactoryImpl;
import nl.solleria.jimbo.route.view.RoutepointTooltipView;
import nl.solleria.jimbo.route.view.renderer.GeoJsonClusterer;
import nl.solleria.jimbo.services.LocationTrackingService;
import nl.solleria.jimbo.util.DialogHelper;

import org.piwik.sdk.TrackHelper;

/**
 * Main activity showing a route on a Mapbox map.
 * Supports displaying the route and actively walking the route (by updating the positioning).
 * <p>
 * In addition, a tooltip is shown with the current {@link MediaRoutepoint}.
 */
public class RouteActivityVectorMap extends BaseRoutepointActivity implements OnMapReadyCallback,
        GeoJsonClusterer.OnClusterClickListener, GeoJsonClusterer.OnRoutepointClickListener {

    protected static final String TAG = "routeActivity";

    static {
        // Runs once when the class loads, before any instance inflates its layout, so vector
        // drawable resources can be loaded through the AppCompat compatibility path.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * One id is shared by all routepoint notifications, so each new notification replaces the one
     * before it.
     */
    public static final int NOTIFICATION_ID = 44;

    /**
     * Bundle keys written in onSaveInstanceState and read back in initializeViewState.
     */
    private static final String CHOSEN_ROUTE_MODE = "map.route.mode";
    private static final String CHOSEN_FOLLOW = "map.follow";
    protected MapView mapView;
    /**
     * When true, each location fix recenters the map; any scroll by the user clears it.
     */
    protected boolean followMode = false;
    /**
     * True shows the whole route; it also hides the tracking button, which is only visible in
     * route mode.
     */
    protected boolean isOverview = true;
    /**
     * Zoom level from resources that is applied when follow mode is switched on.
     */
    protected int walkLevel;

    protected View renderWaitScreen;
    protected RouteIconFactory markerFactory;
    protected FloatingActionButton routeModeToggle;
    protected FloatingActionButton trackingButton;
    protected FloatingActionButton cancelButton;
    protected RoutepointTooltipView tooltip;

    /**
     * The list last handed to the clusterer and the proximity alerts; updateRoutePoints compares
     * against it with equals to skip redundant rebuilds.
     */
    protected List<Routepoint> addedRoutepoints;
    protected GeoJsonClusterer geoJsonClusterer;
    /**
     * Routepoint shown in the tooltip; dismissTooltip compares it by reference with the service's
     * current alert.
     */
    protected Routepoint selectedRoutepoint;
    /**
     * Last instruction and media alert shown; alertTriggered ignores a repeat of the same point.
     */
    protected InstructionRoutepoint currentInstruction;
    protected Routepoint currentMediaAlert;
    protected LocationTrackingService locationTrackingService;
    protected LocationListener locationListener;
    protected LocationEngineAdapter locationEngineAdapter;
    /**
     * True when the activity was recreated from saved state; updateRoutePoints then leaves the
     * camera where the user had it.
     */
    protected boolean hasSavedInstance = false;
    /**
     * Null until onMapReady, so camera helpers check it before use.
     */
    private MapboxMap mapboxMap = null;
    private LocationComponent locationComponent;
    /**
     * Route whose lines are already on the map; a matching GUID makes updateRouteLine return,
     * which keeps it from adding sources and layers twice.
     */
    protected Route drawnRoute = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Placeholder icon factory; updateRoutePoints replaces it with a themed one once
        // routepoints are known.
        markerFactory = new RouteIconFactoryImpl(this, null, null, R.drawable.ic_map_marker_background);
        walkLevel = getResources().getInteger(R.integer.WALKING_ZOOM_LEVEL);
        hasSavedInstance = savedInstanceState != null;

        locationTrackingService = jimboApplication.getServicesRegistry().getOrCreateService("LocationTrackingService", LocationTrackingService.class);
        locationEngineAdapter = new LocationEngineAdapter();
        // The map view in the layout needs the Mapbox instance before it is inflated.
        Mapbox.getInstance(this, getResources().getString(R.string.mapBoxAccesToken));
        // The layout must be set and its buttons looked up before initializeViewState, because
        // setIsOverview and setFollowMode change those buttons.
        initializeView();
        initializeViewState(savedInstanceState);
        checkGPSEnabled();
        // The listener is registered and updates start before the map exists; the listener checks
        // locationComponent for null, so early fixes do no harm.
        locationListener = new LocationListener(this);
        locationTrackingService.addListener(locationListener);
        locationTrackingService.startLocationUpdates();
        // routeId must be known before it is used to locate the style file on the next line.
        retrieveIds();
        // The style is read from a local file: its absolute path prefixed with "file:/".
        String styleUrl = "file:/" + getRouteService().getMapStyleFile(routeId).getAbsolutePath();
        renderWaitScreen = findViewById(R.id.renderWaitScreen);
        // The wait screen stays up until initListeners sees the map report that it has fully
        // rendered.
        renderWaitScreen.setVisibility(View.VISIBLE);
        mapView = findViewById(R.id.mapView);
        mapView.setStyleUrl(styleUrl);
        // The saved bundle is passed on so the map view can restore its own state.
        mapView.onCreate(savedInstanceState);
        // onMapReady is called later, once the map is available.
        mapView.getMapAsync(this);

    }

    @Override
    protected void init() {
        // Called from onMapReady, so listeners and route detail retrieval start only after
        // mapboxMap has been assigned.
        initListeners();
        getRouteService().startRetrievingRouteDetails(routeId);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        mapView.addOnMapChangedListener(change -> {
            // Hide the wait screen once the map has been fully rendered.
            if(change == MapView.DID_FINISH_RENDERING_MAP_FULLY_RENDERED) {
                renderWaitScreen.setVisibility(View.GONE);
            }
        });
    }
    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        TelemetryEnabler.updateTelemetryState(TelemetryEnabler.State.DISABLED);
        this.mapboxMap = mapboxMap;
        // The top compass margin equals the action bar height.
        mapboxMap.getUiSettings().setAttributionEnabled(false);
        mapboxMap.getUiSettings().setLogoEnabled(false);
        mapboxMap.getUiSettings().setCompassMargins(0,(int)getResources().getDimension(R.dimen.actionbar_height),0,0);
        locationComponent = mapboxMap.getLocationComponent();

        // Any scroll by the user ends follow mode; the snackbar only appears if follow mode was
        // on.
        mapboxMap.addOnScrollListener(() -> {
            if (followMode) {
                Snackbar.make(mapView, R.string.not_follow_mode, Snackbar.LENGTH_LONG).show();
            }
            setFollowMode(false);
        });
        // Runs after mapboxMap is stored, so update no longer stops early in doNoUpdate because
        // the map is missing.
        init();
        if (locationTrackingService.getLocation() != null) {
            // The adapter is given the last known fix before it is attached as the engine, so the
            // location component starts with a position. Without a fix at this point, the
            // component shows the first fix that the adapter passes on later.
            locationEngineAdapter.onLocationChanged(locationTrackingService.getLocation());
        }
        // The engine is set before activation so the component reads positions from the adapter
        // that the listener feeds.
        locationComponent.setLocationEngine(locationEngineAdapter);
        locationComponent.activateLocationComponent(this);
        locationComponent.setLocationComponentEnabled(true);
        // Compass render mode draws the user's puck together with its bearing.
        locationComponent.setRenderMode(RenderMode.COMPASS);
    }

    protected void initializeViewState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Defaults to false when a key is absent from the bundle.
            isOverview = savedInstanceState.getBoolean(CHOSEN_ROUTE_MODE);
            followMode = savedInstanceState.getBoolean(CHOSEN_FOLLOW);
        } else {
            isOverview = true;
            followMode = false;
        }
        // setIsOverview also calls setFollowMode(!overview) and would override the restored value.
        // For example, restored isOverview false and followMode false: setIsOverview turns follow
        // on, then the next line turns it back off. route is still null here, so no camera move
        // happens.
        setIsOverview(isOverview, false);
        setFollowMode(followMode);
    }

    protected int getContentViewId() {
        return R.layout.base_route_vectormap;
    }

    protected void initializeView() {

        // Keeps the screen on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Window features must be requested before setContentView adds content.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getContentViewId());
        routeModeToggle = findViewById(R.id.routeModeToggle);
        trackingButton = findViewById(R.id.userTrackingToggle);
        cancelButton = findViewById(R.id.cancelButton);
        tooltip = findViewById(R.id.routepointTooltip);
        // The tooltip starts collapsed at zero height until a routepoint is shown.
        dismissTooltip(tooltip);

    }

    @Override
    public void back(View v) {
        super.back(v);
        // Leaving through the back button also stops alerts and location updates.
        locationTrackingService.clearProximityAlerts();
        locationTrackingService.stopLocationUpdates();
    }

    /**
     * Shows the notification for a {@link Routepoint}. When tapping the notification, the corresponding routepoint activity
     * is shown with the correct routepoint.
     *
     * @param routepoint the selected item.
     */
    protected void showNotification(Routepoint routepoint) {
        // The activity to open is looked up by name in the application's registry; spots use a
        // different entry from all other routepoints.
        Class cls = routepoint instanceof SpotRoutepoint ? jimboApplication.getActivityClass("onSpotRoutepointSelected")
                : jimboApplication.getActivityClass("onRoutepointSelected");

        // Directly create an instance of the specified activity:
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        Intent intent = new Intent(this, cls);
        intent.putExtra("nl.solleria.jimbo.route.id", routeId);
        intent.putExtra("nl.solleria.jimbo.route.point.id", routepoint.getCombinedId());
        stackBuilder.addNextIntent(intent);

        // Get the PendingIntent containing the entire back stack:
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        // Posted on the "routePointNotification" channel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "routePointNotification");

        builder.setContentIntent(resultPendingIntent)
                .setContentTitle(routepoint.getName())
                .setContentText(Html.fromHtml(routepoint.getDescription(this)))
                .setSmallIcon(R.drawable.ic_notification)
                .setAutoCancel(true);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(
                NOTIFICATION_ID,
                builder.build());

    }

    /**
     * Controls the "Follow mode" or "tracking mode". Basically whether the map should be centered on the user position whenever
     * a position update is received.
     *
     * @param state whether to enable the follow mode.
     */
    public void setFollowMode(boolean state) {
        followMode = state;
        // The button is shown only in route mode, whatever the follow state.
        trackingButton.setVisibility(isOverview ? View.GONE : View.VISIBLE);
        // Colours swap with the state: on gives an accent background with a white icon, off a
        // white background with an accent icon.
        trackingButton.setBackgroundTintList(ColorStateList.valueOf(followMode ? getResources().getColor(R.color.colorAccent) : Color.WHITE));
        trackingButton.setColorFilter(followMode ? Color.WHITE : getResources().getColor(R.color.colorAccent));
        // Only switching on moves the camera; switching off leaves it where it is.
        if (state) {
            if (locationTrackingService != null) {
                Location location = locationTrackingService.getLocation();
                if (location != null) {
                    LatLng center = new LatLng(location.getLatitude(), location.getLongitude());
                    // Zooms to walkLevel around the last known fix; without a fix the camera does
                    // not move.
                    setMapZoomAndCenter(walkLevel, center);
                }
            }
        }
    }

    /**
     * Switches between "overview mode" and "route mode".
     * The overview mode will display the whole route on the screen, the route mode zooms in and optionally (see {@link #setFollowMode(boolean)}
     * follow the user.
     *
     * @param overview whether to switch to overview mode.
     * @param animated not currently used.
     */
    public void setIsOverview(boolean overview, boolean animated) {
        isOverview = overview;

        // Switch to the other view-state:
        routeModeToggle.setImageResource(isOverview ? R.drawable.ic_near_me_white_24dp : R.drawable.ic_map_white_24dp);
        // route is null until details load, so an early call updates only the button and follow
        // state.
        if (isOverview && route != null) {
            showWholeRoute();
        }
        // Overview turns follow mode off, route mode turns it on.
        setFollowMode(!overview);
    }

    protected void showWholeRoute() {
        // Needs route and mapboxMap to be non-null; the camera fits the route's bounding box with
        // 50 padding.
        GeoPoint ne = route.getBbox().getNorthEast();
        GeoPoint sw = route.getBbox().getSouthWest();
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(new LatLngBounds.Builder()
                .include(new LatLng(ne.getLatitude(), ne.getLongitude()))
                .include(new LatLng(sw.getLatitude(), sw.getLongitude()))
                .build(), 50);
        mapboxMap.animateCamera(cameraUpdate);
        // The same camera update is applied again 500 ms later through easeCamera.
        new Handler().postDelayed(() -> mapboxMap.easeCamera(cameraUpdate), 500);
    }

    protected void setMapZoomAndCenter(int zoomlevel, LatLng center) {
        if (mapboxMap != null) {
            CameraPosition position = mapboxMap.getCameraPosition();
            // Keeps the current tilt and replaces the target and zoom; before onMapReady the call
            // does nothing.
            CameraPosition centerZoom = new CameraPosition.Builder().target(center).zoom(zoomlevel).tilt(position.tilt).build();
            mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(centerZoom));
        }
    }

    /**
     * Main function called when a proximity alert is triggered. Calls {@link #showRoutepoint(Routepoint)} to actually
     * show the proximity alert.
     * @param routepoint the routepoint which is in proximity.
     */
    public void alertTriggered(Routepoint routepoint) {
        // Media and instruction alerts are tracked apart, and any other type is ignored. For
        // example, media A, then instruction B, then media A again: the third call is ignored
        // because currentMediaAlert is still A.
        if (routepoint instanceof MediaRoutepoint && !routepoint.equals(currentMediaAlert)) {
            // Vibrates for 400 ms.
            vibrator.vibrate(400);
            currentMediaAlert = routepoint;
            showRoutepoint(currentMediaAlert);
        } else if (routepoint instanceof InstructionRoutepoint && !routepoint.equals(currentInstruction)) {
            vibrator.vibrate(400);
            currentInstruction = (InstructionRoutepoint) routepoint;
            showRoutepoint(routepoint);
        }
    }

    public void showRoutepoint(Routepoint routepoint) {
        tooltip.setRoutepoint(routepoint);
        selectedRoutepoint = routepoint;
        // Expands the tooltip from its collapsed zero height to the configured height.
        tooltip.getLayoutParams().height = (int) getResources().getDimension(R.dimen.tooltip_height);
        tooltip.requestLayout();
        // The cancel button appears only for routepoints that have a details screen.
        cancelButton.setVisibility(selectedRoutePointHasDetails() ? View.VISIBLE : View.GONE);
    }

    protected boolean selectedRoutePointHasDetails() {
        // False for null and for any other routepoint type.
        return selectedRoutepoint instanceof MediaRoutepoint || selectedRoutepoint instanceof InstructionRoutepoint || selectedRoutepoint instanceof SpotRoutepoint;
    }

    /**
     * Click handler for the "navigate to list button", brings you to the routepoint list activity.
     *
     * @param v The view.
     */
    public void toList(View v) {
        Intent intent = jimboApplication.getIntentForActivity("onRoutepointListActivity");
        // route must already be loaded, or this throws.
        intent.putExtra("nl.solleria.jimbo.route.id", route.getId());
        startActivity(intent);
    }

    /**
     * Toggle the follow mode.
     *
     * @param v pressed view.
     * @see #setFollowMode(boolean).
     */
    public void toggleFollowMode(View v) {
        // Note: only when the User is already known (bit slow for GPS...)
        if (locationTrackingService.getLocation() == null) {
            // Follow mode needs a fix, so without one only a dialog is shown and the state is
            // unchanged.
            DialogHelper.inform(this, getResources().getString(R.string.location_not_determined));
        } else {
            // Switch follow mode
            setFollowMode(!followMode);
            Snackbar.make(mapView, followMode ? R.string.follow_mode : R.string.not_follow_mode, Snackbar.LENGTH_LONG).show();
        }

    }

    /**
     * Toggle the overview / route mode.
     *
     * @param v a pressed view.
     * @see #setIsOverview(boolean, boolean).
     */
    public void toggleIsOverview(View v) {
        setIsOverview(!isOverview, true);
        // isOverview is read after the toggle, so the message names the new mode.
        Snackbar.make(mapView, isOverview ? R.string.overview_mode : R.string.route_mode, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.base_route_vectormap, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_route_ansichtkaart) {
            sendPostcard();
            return true;
        }
        if (item.getItemId() == R.id.menu_routepoint_list) {
            toList(null);
            return true;
        }
        // Returning false lets other handlers process items not matched here.
        return false;

    }

    protected void sendPostcard() {
        Intent intent = jimboApplication.getIntentForActivity("onPostcard");
        // The regex replaces the first literal "{NAME_ROUTE}" with the route's localized name; for
        // example "Greetings from {NAME_ROUTE}" with name "Harbour walk" becomes "Greetings from
        // Harbour walk".
        intent.putExtra("nl.solleria.jimbo.route.postcard.title", getResources().getString(R.string.postcard_title).replaceFirst("\\{NAME_ROUTE\\}", route.getName().getLocalizedValue()));
        startActivity(intent);
    }

    /**
     * Shows the alert in a new activity.
     *
     * @param v pressed view.
     */
    public void showAlert(View v) {
        // Opens the last media alert; this is null if no media alert has fired yet.
        onRoutepointSelected(currentMediaAlert);
    }

    public void tooltipDetails(View view) {
        // The tooltip collapses first; details open only for types that have them.
        dismissTooltip(view);
        if (selectedRoutepoint != null && selectedRoutePointHasDetails()) {
            onRoutepointSelected(selectedRoutepoint);
        }
    }

    public void dismissTooltip(View view) {
        // Reset the 'currentAlert', otherwise it will be blocked...
        if (locationTrackingService != null && locationTrackingService.getCurrentAlert() == selectedRoutepoint) {
            locationTrackingService.dismissCurrentAlert();
        }
        // The tooltip is hidden by zero height, not by visibility, and showRoutepoint restores the
        // height.
        tooltip.getLayoutParams().height = 0;
        tooltip.requestLayout();
    }

    /**
     * Centers the map on the designated location.
     *
     * @param newLocation a {@link Location} object containing the location that should be the new center of the screen.
     */
    protected void centerMapOnUser(Location newLocation) {
        if (newLocation != null && mapboxMap != null) {
            LatLng latLng = new LatLng(newLocation);
            // Moves only the target and keeps the current zoom.
            mapboxMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
        }
    }

    protected boolean doNoUpdate() {
        // True while any input for drawing is missing, which makes update return without drawing.
        return mapboxMap == null
                || mapView == null
                || route == null
                || routepoints == null;
    }

    @Override
    protected void update() {
        if (doNoUpdate()) {
            return;
        }
        // Points are handled before the line; each step has its own check for work already done.
        updateRoutePoints();
        updateRouteLine();
    }

    public void updateRoutePoints() {
        // An equal list means the clusters and alerts are already current.
        if (routepoints == null || routepoints.equals(addedRoutepoints)) {
            return;
        }
        addedRoutepoints = routepoints;
        // All alerts are cleared before re-adding, so the service holds exactly those for the
        // current list.
        locationTrackingService.clearProximityAlerts();
        for (Routepoint routepoint : routepoints) {
            if (routepoint instanceof MediaRoutepoint || routepoint instanceof InstructionRoutepoint) {
                // Only media and instruction routepoints get an alert, placed at their trigger
                // location.
                locationTrackingService.addProximityAlert(new LocationTrackingService.SimpleProximityAlert(routepoint.getTriggerLocation(), routepoint));
            }
        }
        dismissTooltip(tooltip);
        // The clusterer's icon lambda reads this field each time it is called, so it uses the new
        // factory without being recreated.
        markerFactory = new MaterialRouteIconFactory(this, route, routeThemes);
        tooltip.setIconFactory(markerFactory);
        // The clusterer and its listeners are created once and then only receive new data.
        if (geoJsonClusterer == null) {
            geoJsonClusterer = new GeoJsonClusterer(mapboxMap, (routepoint, callback) ->
                    markerFactory.getMapIconForRoutepoint(routepoint, callback));
            geoJsonClusterer.setOnClusterClickListener(this);
            geoJsonClusterer.setOnRoutepointClickListener(this);
            // A colour resource read as a string has the form #AARRGGBB; substring(3) drops "#"
            // and the alpha, so "#FF3F51B5" becomes "#3F51B5".
            geoJsonClusterer.setClusterColor("#" + getResources().getString(R.color.colorPrimary).substring(3));
            geoJsonClusterer.setClusterTextColor("#" + getResources().getString(R.color.textColorPrimary).substring(3));
        }
        // Starting spots are clustered together with the routepoints.
        geoJsonClusterer.setClusterData(routepoints, route.getStartingSpots());
        // Only update the zoom / centering when we are creating a NEW instance of this activity. (Otherwise, we
        // might revert the changes made by the user.
        if(!hasSavedInstance) {
            showWholeRoute();
        }

    }

    @Override
    public void onClick(double lat, double lng) {
        // A cluster tap zooms in two levels on the cluster over 500 ms, for example from zoom 12
        // to 14.
        CameraPosition position = new CameraPosition.Builder(mapboxMap.getCameraPosition())
                .zoom(mapboxMap.getCameraPosition().zoom + 2.0d)
                .target(new LatLng(lat, lng))
                .build();
        mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 500);

    }

    @Override
    public void onClick(Routepoint routepoint) {
        showRoutepoint(routepoint);
    }


    public void updateRouteLine() {
        // Returns when there are no parts or when a route with the same GUID is already drawn.
        if (route == null || route.getRouteParts() == null || (drawnRoute != null && route.getGuid().equals(drawnRoute.getGuid()))) {
            return;
        }
        drawnRoute = route;
        // The index names each part's source and layers: part 0 uses "line-source0", "routePart0"
        // and "routeUnderlayPart0".
        int i = 0;

        // Show route - split up in legs:
        for (RoutePart part : route.getRouteParts()) {
            List<Point> coordinates = new ArrayList<>();
            for (nl.solleria.jimbo.objects.Location location : part.getCoordinates()) {
                // GeoJSON points take longitude first.
                coordinates.add(Point.fromLngLat(location.getLng(), location.getLat()));
            }
            FeatureCollection routeFeatureCollection =
                    FeatureCollection.fromFeatures(new Feature[]{
                            Feature.fromGeometry(LineString.fromLngLats(coordinates))
                    });
            GeoJsonSource routeSource = new GeoJsonSource("line-source" + i, routeFeatureCollection);
            mapboxMap.addSource(routeSource);

            LineLayer routeLayer = createRouteLayer("routePart" + i, "line-source" + i, route, part.getType(), false);
            // The named label layer must exist in the style; each coloured part goes directly
            // below it, above earlier parts.
            mapboxMap.addLayerBelow(routeLayer, "housenum-label");

            LineLayer routeUnderLayer = createRouteLayer("routeUnderlayPart" + i, "line-source" + i, route, part.getType(), true);
            // Each underlay goes below the first coloured part. With two parts the order from
            // bottom to top is underlay 0, underlay 1, routePart0, routePart1, then the label
            // layer.
            mapboxMap.addLayerBelow(routeUnderLayer, "routePart0");
            i++;
        }

    }

    protected LineLayer createRouteLayer(String layerId, String sourceId, Route route, RoutePart.RoutePartType type, boolean isUnderlay) {
        LineLayer lineLayer = new LineLayer(layerId, sourceId);
        lineLayer.setProperties(
                PropertyFactory.lineDasharray(isUnderlay ? new Float[]{} : getLineDashPattern(type)),
                PropertyFactory.lineCap(type == RoutePart.RoutePartType.AANLOOPROUTE? Property.LINE_CAP_SQUARE : Property.LINE_CAP_ROUND),
                PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                PropertyFactory.lineWidth((isUnderlay ? 10f : 7f)),
                PropertyFactory.lineColor(isUnderlay ?
                        Color.WHITE
                        : type == RoutePart.RoutePartType.VERBINDING ?
                        Color.GRAY
                        : Color.parseColor(route.getColor())));
        return lineLayer;
    }

    protected Float[] getLineDashPattern(RoutePart.RoutePartType type) {
        // Dash lengths are in line widths: at width 7, {2, 1} gives 14 dash and 7 gap, while {0.5,
        // 1.5} gives short dots.
        if(type == RoutePart.RoutePartType.AANLOOPROUTE) {
            return new Float[] {2f, 1f};
        } else if (type == RoutePart.RoutePartType.VERKORTING || type == RoutePart.RoutePartType.VERLENGING || type == RoutePart.RoutePartType.OMLEIDING) {
            return new Float[]{0.5f, 1.5f};
        } else {
            // Solid
            return new Float[]{};
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
        // locationComponent is null until onMapReady, so a start before the map is ready skips it.
        if (locationComponent != null) {
            locationComponent.onStart();
        }
        // The adapter is asked for updates on every start.
        locationEngineAdapter.requestLocationUpdates();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
        if (locationComponent != null) {
            locationComponent.onStop();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener and stops updates so the service no longer reports to this
        // activity.
        locationTrackingService.clearProximityAlerts();
        locationTrackingService.removeListener(locationListener);
        if (locationTrackingService.locationUpdatesActive()) {
            locationTrackingService.stopLocationUpdates();
        }
        mapView.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The map view saves its own state into the same bundle before the two mode flags are
        // added.
        mapView.onSaveInstanceState(outState);
        outState.putBoolean(CHOSEN_FOLLOW, this.followMode);
        outState.putBoolean(CHOSEN_ROUTE_MODE, this.isOverview);
        super.onSaveInstanceState(outState);
    }

    /**
     * Holds the activity only through a weak reference, so the listener kept by the service does
     * not keep a destroyed activity reachable.
     */
    static class LocationListener extends LocationTrackingService.LocationListener {
        protected WeakReference<RouteActivityVectorMap> activity;

        LocationListener(RouteActivityVectorMap activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void enteredProximityAlert(LocationTrackingService.ProximityAlertPoint alert) {
            // Each callback returns early once the activity has been collected.
            if (activity.get() == null) {
                return;
            }
            Object object = alert.getObject();
            if (object instanceof Routepoint) {
                Routepoint routepoint = (Routepoint) object;
                // A notification is posted for every entered alert, even when alertTriggered then
                // ignores a repeat.
                activity.get().showNotification(routepoint);
                activity.get().alertTriggered(routepoint);
                // The event label joins the routepoint's default name, the route id and the
                // routepoint GUID with "~".
                String label = String.format("%s~%s~%s", routepoint.getDefaultName(), activity.get().route.getId(), routepoint.getGuid());
                // Sent as category "Route", action "alert", value 1.
                TrackHelper.track().event("Route", "alert").name(label).value(1f).with(activity.get().jimboApplication.getTracker());
            }
        }

        @Override
        public void onWorldLocationChange(Location newLocation) {
            if (activity.get() == null) {
                return;
            }
            // Every fix goes to the adapter, which serves as the location component's engine.
            activity.get().locationEngineAdapter.onLocationChanged(newLocation);
            if(activity.get().locationComponent != null) {
                // The component is null until onMapReady, so fixes that arrive earlier only reach
                // the adapter.
                activity.get().locationComponent.forceLocationUpdate(newLocation);
            }
            // Recenters only while follow mode is on, and keeps the current zoom.
            if (activity.get().followMode) {
                activity.get().centerMapOnUser(newLocation);
            }


        }
    }
}

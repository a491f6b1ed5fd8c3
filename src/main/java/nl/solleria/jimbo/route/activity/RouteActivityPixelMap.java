/*
 * Shows a route on an osmdroid map whose tiles come from a per-route archive file. It places
 * clustered routepoint markers and start-location markers on the map, and turns media and
 * instruction routepoints into proximity alerts. When an alert fires, the activity posts a
 * notification, vibrates and opens the point. onCreate has to run its steps in order: view, view
 * state, location service listeners, then prepareMap, which creates the map overlays. update()
 * later fills these overlays from the loaded route, and savedZoom, savedLat and savedLng carry the
 * restored map view through to it. Overview mode and follow mode drive the toggle buttons and map
 * camera, and each one switches the other.
 */
package nl.solleria.jimbo.route.activity;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatDelegate;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.osmdroid.tileprovider.MapArchiveTileProviderBasic;
import nl.solleria.jimbo.overlay.ZoomingMarkerClusterer;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.InstructionRoutepoint;
import nl.solleria.jimbo.route.model.MediaRoutepoint;
import nl.solleria.jimbo.route.model.Routepoint;
import nl.solleria.jimbo.route.model.SpotRoutepoint;
import nl.solleria.jimbo.route.model.StartLocation;
import nl.solleria.jimbo.route.util.MaterialRouteIconFactory;
import nl.solleria.jimbo.route.util.RouteIconFactory;
import nl.solleria.jimbo.route.util.RouteIconFactoryImpl;
import nl.solleria.jimbo.route.view.RoutepointTooltipView;
import nl.solleria.jimbo.route.view.RoutesMapView;
import nl.solleria.jimbo.route.view.overlay.RouteLayer;
import nl.solleria.jimbo.services.LocationTrackingService;
import nl.solleria.jimbo.util.DialogHelper;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.mylocation.DirectedLocationOverlay;
import org.piwik.sdk.TrackHelper;

/**
 * Activity that renders a route on a map using pixel map tiles per zoom level.
 */
public class RouteActivityPixelMap extends BaseRoutepointActivity {
    /**
     * Fixed notification id, so each new alert notification replaces the previous one instead of
     * stacking.
     */
    public static final int NOTIFICATION_ID = 44;
    protected static final String TAG = "routeActivity";

    /**
     * Bundle keys written by onSaveInstanceState and read back in initializeViewState and
     * prepareMap.
     */
    private static final String CHOSEN_ROUTE_MODE = "map.route.mode";
    private static final String CHOSEN_FOLLOW = "map.follow";
    private static final String CHOSEN_ZOOM_LVL = "map.zoom";
    private static final String CHOSEN_CENTER_LAT = "map.x";
    private static final String CHOSEN_CENTER_LNG = "map.y";

    static {
        // Lets AppCompat inflate vector drawables referenced from resources, such as the toggle
        // button icons.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    protected View renderWaitScreen;
    protected FloatingActionButton routeModeToggle;
    protected FloatingActionButton trackingButton;
    protected FloatingActionButton cancelButton;
    protected LocationTrackingService.LocationListener alertListener;
    /**
     * setIsOverview sets follow mode to the opposite of overview, but toggleFollowMode and
     * dragging the map can change follow mode on its own.
     */
    protected boolean followMode = false;
    protected boolean isOverview = true;
    /**
     * When true, doNoUpdate makes update() return at once.
     */
    protected boolean updateCompleted = false;
    protected ZoomingMarkerClusterer routepointsClusterer;

    protected MapView mapView;
    protected RouteLayer routeLayer;
    protected RoutepointTooltipView tooltip;
    protected RouteIconFactory markerFactory;
    protected MapArchiveTileProviderBasic tileProvider;
    /**
     * Zoom level read from resources and used by setFollowMode when it centers on the user.
     */
    protected int walkLevel;
    protected LocationTrackingService locationTrackingService;
    /**
     * Last media and instruction points shown through an alert, kept so alertTriggered skips
     * repeats of the same point; showAlert reopens the media one.
     */
    protected Routepoint currentMediaAlert;
    protected InstructionRoutepoint currentInstruction;
    /**
     * Point the tooltip currently refers to; dismissTooltip compares it with the service's current
     * alert.
     */
    protected Routepoint selectedRoutepoint;
    private DirectedLocationOverlay directedLocationOverlay;

    /**
     * Map zoom level and center as saved with the instance state, restored after updating
     */
    protected Integer savedZoom = null;
    /**
     * A null or zero value means no view was saved, and update() then falls back to the
     * whole-route view.
     */
    protected Double savedLat = null;
    protected Double savedLng = null;
    /** The start markers that update() added last, taken off again when it runs once more. */
    protected List<Marker> startMarkers = new ArrayList<>();

    /**
     * onCreate needs this order: the location service must exist before initializeView, because
     * initializeView calls dismissTooltip, and mapView is only assigned after the view state is
     * applied.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init the activity
        init();

        markerFactory = new RouteIconFactoryImpl(this, null, null, R.drawable.ic_map_marker_background);
        walkLevel = getResources().getInteger(R.integer.WALKING_ZOOM_LEVEL);

        locationTrackingService = jimboApplication.getServicesRegistry()
                .getOrCreateService("LocationTrackingService", LocationTrackingService.class);

        // Initialize our view components
        initializeView();

        // Now handle our own view state
        initializeViewState(savedInstanceState);

        // Make sure GPS strategy is enabled
        checkGPSEnabled();

        // Listen for alerts
        alertListener = new LocationTrackingService.LocationListener() {
            @Override
            public void enteredProximityAlert(LocationTrackingService.ProximityAlertPoint pointOfAlert) {
                // Removed before handling, so a point alerts at most once until update() registers
                // the alerts again.
                locationTrackingService.removeProximityAlert(pointOfAlert);
                Object o = pointOfAlert.getObject();
                if (o instanceof Routepoint) {
                    Routepoint routepoint = (Routepoint) o;
                    showNotification(routepoint);
                    alertTriggered(routepoint);

                    // Let's keep track of all triggers alerts
                    String label = String.format(
                            "%s~%s~%s",
                            routepoint.getDefaultName(),
                            route.getId(),
                            routepoint.getGuid());
                    // Analytics event category "Route", action "alert", value 1, named
                    // "defaultName~routeId~guid" so each triggered point is counted per route.
                    TrackHelper
                            .track()
                            .event("Route", "alert")
                            .name(label)
                            .value(1F)
                            .with(jimboApplication.getTracker());
                }
            }
        };
        locationTrackingService.addListener(alertListener);

        // Location updates published on the blackboard under "location.location" move the location
        // overlay, and also the map when following.
        addListener("location.location",
                (Blackboard.AppStateListener<Location>) (key, value) -> updateLocation(value));

        // Start receiving location updates
        locationTrackingService.startLocationUpdates();

        // Initialize our map
        mapView = findViewById(R.id.mapView);
        // Runs last, because it reads savedInstanceState again and builds the overlays that
        // updateLocation and update() use.
        prepareMap(savedInstanceState);
    }

    /**
     * This handles our own view state and will restore the state of the view
     *
     * @param savedInstanceState the state to restore
     */
    protected void initializeViewState(Bundle savedInstanceState) {
        // With no saved state the activity starts in overview mode with following off.
        if (savedInstanceState != null) {
            isOverview = savedInstanceState.getBoolean(CHOSEN_ROUTE_MODE);
            followMode = savedInstanceState.getBoolean(CHOSEN_FOLLOW);
        } else {
            isOverview = true;
            followMode = false;
        }

        // Make view react properly to our decision
        setIsOverview(isOverview, false);
        setFollowMode(followMode);
    }

    protected int getContentViewId() {
        return R.layout.base_route_pixelmap;
    }

    protected void initializeView() {
        // Keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Show our layout
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature has to come before setContentView, or Android rejects it.
        setContentView(getContentViewId());

        routeModeToggle = findViewById(R.id.routeModeToggle);
        trackingButton = findViewById(R.id.userTrackingToggle);
        cancelButton = findViewById(R.id.cancelButton);
        tooltip = findViewById(R.id.routepointTooltip);
        // Starts with the tooltip collapsed to zero height.
        dismissTooltip(tooltip);
    }

    @Override
    public void back(View view) {
        super.back(view);

        // Make sure we don't get any updates any more
        locationTrackingService.clearProximityAlerts();
        // Stops alerts and location updates when the user leaves with the back action; onDestroy
        // repeats the clean-up and only stops updates if they are still active.
        locationTrackingService.stopLocationUpdates();

        // Remove alert listener
        locationTrackingService.removeListener(alertListener);
    }

    protected void showNotification(Routepoint routepoint) {

        // Spot points open the spot detail activity and all other points open the routepoint
        // detail; both classes are looked up by key from the application.
        Class ac = routepoint instanceof SpotRoutepoint ?
                jimboApplication.getActivityClass("onSpotRoutepointSelected") :
                jimboApplication.getActivityClass("onRoutepointSelected");
        // Create an Intent for the activity you want to start
        TaskStackBuilder resultStackBuilder = TaskStackBuilder.create(this);

        // Create the intent that'll fire when the user taps the notification
        Intent pointIntent = new Intent(this, ac);
        pointIntent.putExtra("nl.solleria.jimbo.route.id", routeId);
        pointIntent.putExtra("nl.solleria.jimbo.route.point.id", routepoint.getCombinedId());
        resultStackBuilder.addNextIntent(pointIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so tapping opens the most recent alerted point.
        PendingIntent resultPendingIntent =
                resultStackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        // Posts on the "routePointNotification" channel; the description is HTML and is rendered
        // with Html.fromHtml, and auto-cancel removes the notification once tapped.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "routePointNotification")
                        .setContentIntent(resultPendingIntent)
                        .setContentTitle(routepoint.getName())
                        .setContentText(Html.fromHtml(routepoint.getDescription(this)))
                        .setSmallIcon(R.drawable.ic_notification)
                        .setAutoCancel(true);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    // This formats the button depending on the follow mode
    public void setFollowMode(boolean onoff) {
        followMode = onoff;
        // The tracking button is hidden in overview mode. When on it shows an accent background
        // with a white icon, and when off a white background with an accent icon.
        trackingButton.setVisibility(isOverview ? View.GONE : View.VISIBLE);
        trackingButton.setBackgroundTintList(ColorStateList.valueOf(onoff ? getResources().getColor(R.color.colorAccent) : Color.WHITE));
        trackingButton.setColorFilter(!onoff ? getResources().getColor(R.color.colorAccent) : Color.WHITE);
        // Turning following on jumps to the last known location right away instead of waiting for
        // the next update.
        if (followMode && locationTrackingService != null && locationTrackingService.getLocation() != null) {
            final Location lastKnown = locationTrackingService.getLocation();
            setMapZoomAndCenter(walkLevel, lastKnown);
        }
    }

    public void setIsOverview(final boolean overview, final boolean animate) {
        isOverview = overview;

        // Format the toggle button
        routeModeToggle.setImageResource(overview ? R.drawable.ic_near_me_white_24dp : R.drawable.ic_map_white_24dp);
        // Entering overview fits the whole route, but only once a route has been loaded.
        if (isOverview && route != null) {
            showWholeRoute();
        }

        // Automatically switch on follow mode
        setFollowMode(!isOverview);
    }

    /**
     * When a routepoint alert has triggered
     *
     * @param rp the routepoint
     */
    public void alertTriggered(Routepoint rp) {
        // Media and instruction alerts are remembered separately. A repeated alert for the same
        // point does nothing, while a different point vibrates for 400 ms and opens.
        if (rp instanceof MediaRoutepoint && !rp.equals(currentMediaAlert)) {
            vibrator.vibrate(400);
            currentMediaAlert = rp;
            showRoutepoint(currentMediaAlert);
        } else if (rp instanceof InstructionRoutepoint && !rp.equals(currentInstruction)) {
            vibrator.vibrate(400);
            currentInstruction = (InstructionRoutepoint) rp;
            showRoutepoint(currentInstruction);
        }
    }

    public void showRoutepoint(Routepoint routepoint) {

        selectedRoutepoint = routepoint;

        // Points with details (media, instruction, spot) skip the tooltip and go straight to their
        // detail screen through tooltipDetails.
        if (selectedRoutePointHasDetails()) {
            tooltipDetails(tooltip);
        } else {
            tooltip.setRoutepoint(routepoint);
            // The tooltip is shown by restoring its fixed height, because dismissTooltip hides it
            // by setting the height to zero.
            tooltip.getLayoutParams().height = (int) getResources().getDimension(R.dimen.tooltip_height);
            tooltip.requestLayout();
            // In this branch the selected point has no details, so the cancel button ends up
            // hidden.
            cancelButton.setVisibility(selectedRoutePointHasDetails() ? View.VISIBLE : View.GONE);
        }
    }

    protected boolean selectedRoutePointHasDetails() {
        return selectedRoutepoint instanceof MediaRoutepoint ||
                selectedRoutepoint instanceof InstructionRoutepoint ||
                selectedRoutepoint instanceof SpotRoutepoint;
    }

    public void toList(View view) {
        final Intent listIntent = jimboApplication.getIntentForActivity("onRoutepointListActivity");
        // Needs a loaded route, because route.getId() is read here.
        listIntent.putExtra("nl.solleria.jimbo.route.id", route.getId());
        startActivity(listIntent);
    }

    public void toggleFollowMode(View view) {
        // Without a known location following has nothing to center on, so the user is told so and
        // the mode stays unchanged.
        if (locationTrackingService.getLocation() == null) {
            DialogHelper.inform(this, getResources().getString(R.string.location_not_determined));
        } else {
            setFollowMode(!followMode);
            Snackbar.make(mapView, followMode ? R.string.follow_mode : R.string.not_follow_mode, Snackbar.LENGTH_LONG).show();
        }
    }

    public void toggleIsOverview(View view) {
        // The animate argument is passed through to setIsOverview.
        setIsOverview(!isOverview, true);
        Snackbar.make(mapView, isOverview ? R.string.overview_mode : R.string.route_mode, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.base_route_vectormap, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the postcard and list items are handled; returning false leaves any other item to
        // default handling.
        if (item.getItemId() == R.id.menu_route_ansichtkaart) {
            sendPostcard();
            return true;
        }

        if (item.getItemId() == R.id.menu_routepoint_list) {
            toList(null);
            return true;
        }

        return false;
    }

    protected void sendPostcard() {
        final Intent postcardIntent = jimboApplication.getIntentForActivity("onPostcard");
        postcardIntent.putExtra(
                "nl.solleria.jimbo.route.postcard.title",
                getResources().getString(R.string.postcard_title).replaceFirst("\\{NAME_ROUTE\\}", route.getName().getLocalizedValue()));

        startActivity(postcardIntent);
    }

    public void showAlert(View view) {
        // Opens the last media point that raised an alert.
        onRoutepointSelected(currentMediaAlert);
    }

    /**
     * onClick for showing the tooltip detail
     *
     * @param view the view
     */
    public void tooltipDetails(final View view) {
        dismissTooltip(view);
        if (selectedRoutepoint != null && selectedRoutePointHasDetails()) {
            onRoutepointSelected(selectedRoutepoint);
        }
    }

    /**
     * onClick for dismissing the tooltip
     *
     * @param view the view
     */
    public void dismissTooltip(final View view) {
        // Compares references, so the service's alert is dismissed only when it is the same object
        // as the selected point.
        if (locationTrackingService != null && locationTrackingService.getCurrentAlert() == selectedRoutepoint) {
            locationTrackingService.dismissCurrentAlert();
        }
        tooltip.getLayoutParams().height = 0;
        tooltip.requestLayout();
    }

    public void onClick(Routepoint routepoint) {
        showRoutepoint(routepoint);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Make sure we don't get any updates any more
        locationTrackingService.clearProximityAlerts();
        // Updates may already have been stopped by back(), so they are only stopped here if still
        // running.
        if (locationTrackingService.locationUpdatesActive()) {
            locationTrackingService.stopLocationUpdates();
        }
        locationTrackingService.removeListener(alertListener);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save zoom and center
        outState.putInt(CHOSEN_ZOOM_LVL, this.savedZoom = mapView.getZoomLevel());
        outState.putDouble(CHOSEN_CENTER_LAT, this.savedLat = mapView.getMapCenter().getLatitude());
        outState.putDouble(CHOSEN_CENTER_LNG, this.savedLng = mapView.getMapCenter().getLongitude());

        // Also save our boolean active status for listeners
        outState.putBoolean(CHOSEN_FOLLOW, followMode);
        outState.putBoolean(CHOSEN_ROUTE_MODE, isOverview);

        super.onSaveInstanceState(outState);
    }

    protected void showWholeRoute() {
        // Animated fit, used when the user switches to overview; update() fits the route without
        // animation.
        RoutesMapView.zoomToBoundingBox(mapView, route.getBbox(), true);
    }

    /**
     * Zooms in only, never out: at zoom 14 with level 17 the map goes to 17, while at zoom 18 it
     * stays at 18. It then centers on the location if there is one.
     */
    protected void setMapZoomAndCenter(final int level, final Location location) {
        // Needed because setFollowMode can run from initializeViewState before prepareMap has
        // assigned mapView.
        if (mapView == null)
            return;
        if (mapView.getZoomLevel() < level) {
            mapView.getController().setZoom(level);
        }
        centerOnUser(location);
    }

    protected void centerOnUser(final Location location) {
        if (location != null) {
            mapView.getController().setCenter(new GeoPoint(location));
        }
    }

    /**
     * Expects a non-null location; bearing, accuracy (cut to whole metres) and position go to the
     * direction overlay, and the map is redrawn.
     */
    protected void updateLocation(final Location location) {
        if (followMode) {
            centerOnUser(location);
        }
        directedLocationOverlay.setBearing(location.getBearing());
        directedLocationOverlay.setAccuracy((int) location.getAccuracy());
        directedLocationOverlay.setLocation(new GeoPoint(location.getLatitude(), location.getLongitude()));
        mapView.invalidate();
    }

    protected boolean doNoUpdate() {
        // Any missing part means update() waits for a later call, which will have everything it
        // needs.
        return mapView == null || route == null || routeThemes == null || routepoints == null || updateCompleted;
    }

    @Override
    protected void update() {

        if (doNoUpdate()) {
            return;
        }

        // Show the routepoints on the map
        // Create an IconFactory to get all the proper markers
        markerFactory = new MaterialRouteIconFactory(this, route, routeThemes);
        tooltip.setIconFactory(markerFactory);

        // Recreate our clusterer
        if (routepointsClusterer != null) {
            // The old clusterer is removed before a new one is made, so repeated updates do not
            // stack cluster layers; the new one goes in at overlay index 1.
            mapView.getOverlayManager().remove(routepointsClusterer);
        }
        routepointsClusterer = new ZoomingMarkerClusterer(this);
        mapView.getOverlayManager().add(1, routepointsClusterer);
        routepointsClusterer.setIcon(markerFactory.getBitmapForCluster());
        // Alerts are cleared before the loop adds them again, so each media or instruction point
        // has exactly one alert after an update.
        locationTrackingService.clearProximityAlerts();

        routeLayer.setRoute(route);

        if (this.routepoints != null) {
            // Gather all proximity alerts and each Marker for our clusterer
            for (final Routepoint routepoint : routepoints) {
                // Markers are added in the callback whenever the factory delivers the bitmap, so
                // they can appear after update() returns, each followed by a redraw.
                markerFactory.getMapIconForRoutepoint(
                        routepoint,
                        bitmap -> {
                            Log.i(TAG, "Adding bitmap marker for routepoint " + routepoint + ": " + bitmap);
                            routepointsClusterer.add(createRoutepointMarker(routepoint, bitmap));
                            routepointsClusterer.invalidate();
                            mapView.invalidate();
                        });

                // Only media and instruction points raise proximity alerts, and they use the
                // point's trigger location.
                if (routepoint instanceof MediaRoutepoint || routepoint instanceof InstructionRoutepoint) {
                    locationTrackingService.addProximityAlert(new LocationTrackingService.SimpleProximityAlert(
                            routepoint.getTriggerLocation(), routepoint));
                }
            }
        }

        // Now restore current map view triggered by the instance state or a zoom to bounding box
        if (savedZoom == null || savedLat == null || savedLng == null ||
                savedZoom == 0 || savedLat == 0 || savedLng == 0) {
            // If no saved instance state has occurred, and we're in overview mode, we want to zoom out to the bounding box
            // of the route
            if (isOverview) {
                RoutesMapView.zoomToBoundingBox(mapView, route.getBbox(), false);
            }
        } else {
            // Saved instance state has occurred
            mapView.getController().setZoom(savedZoom);
            mapView.getController().setCenter(new GeoPoint(savedLat, savedLng));
        }

        mapView.invalidate();

        // Show the markers indicating potential starting locations
        mapView.getOverlays().removeAll(startMarkers);
        startMarkers.clear();
        // Start spots use the same icon factory and callback path as routepoints, but are added as
        // plain overlays rather than clustered.
        for (final StartLocation location : route.getStartingSpots()) {
            markerFactory.getMapIconForRoutepoint(
                    location,
                    bitmap -> {
                        final Marker marker = createStartLocationMarker(location, bitmap);
                        mapView.getOverlays().add(marker);
                        startMarkers.add(marker);
                    });
        }
    }

    protected Marker createStartLocationMarker(final StartLocation location, final Bitmap bitmapMarker) {
        Marker ret = new Marker(mapView);
        final GeoPoint p = new GeoPoint(location.getLocation().getLat(), location.getLocation().getLng());
        ret.setIcon(new BitmapDrawable(getResources(), bitmapMarker));
        ret.setPosition(p);
        // Returns true, so osmdroid treats the tap as handled once the start location is shown.
        ret.setOnMarkerClickListener((marker, mapView) -> {
            showRoutepoint(location);
            return true;
        });
        return ret;
    }

    protected Marker createRoutepointMarker(final Routepoint routepoint, final Bitmap bitmapMarker) {
        Marker ret = new Marker(mapView);
        final GeoPoint p = new GeoPoint(routepoint.getLocation().getLat(), routepoint.getLocation().getLng());
        ret.setIcon(new BitmapDrawable(getResources(), bitmapMarker));
        ret.setPosition(p);
        // Returns false, so the tap is not reported as handled, even though the point has already
        // been shown.
        ret.setOnMarkerClickListener((marker, mapView) -> {
            showRoutepoint(routepoint);
            return false;
        });
        return ret;
    }

    protected void prepareMap(Bundle savedInstanceState) {
        // A private app directory. osmdroid is configured before the tile provider is
        // created.
        final File basePath = getDir("osmdroid", Context.MODE_PRIVATE);
        Configuration.getInstance().setOsmdroidBasePath(basePath);
        Configuration.getInstance().setOsmdroidTileCache(new File(basePath, "tilecache"));

        // Zoom levels 0 to 19, 256-pixel PNG tiles, with the app's tile server URL; the tiles
        // themselves are read from this route's archive file.
        final XYTileSource pixelTileSource = new XYTileSource(
                "Mapnik",
                0, 19, 256, ".png",
                new String[]{getResources().getString(R.string.solleria_tileserver)},
                "© OpenStreetMap contributors");
        mapView.setClickable(true);
        mapView.setEnabled(true);
        mapView.setTilesScaledToDpi(true);
        mapView.setBuiltInZoomControls(false);
        mapView.setMultiTouchControls(true);

        tileProvider = new MapArchiveTileProviderBasic(getBaseContext(), pixelTileSource, getRouteService().getPixelTilesFile(routeId).getAbsolutePath(), false);
        mapView.setTileProvider(tileProvider);

        // Any drag on the map turns following off so the user can look around; returning false
        // lets the map still handle the gesture.
        mapView.setOnTouchListener(
                (v, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_MOVE && followMode) {
                        setFollowMode(false);
                        Snackbar.make(mapView, R.string.not_follow_mode, Snackbar.LENGTH_LONG).show();
                    }
                    return false;
                });

        // Render routelayer (but without data; it'll only be filled after loading the route)
        routeLayer = new RouteLayer(mapView);
        // Shows the user's position, heading and accuracy circle; updateLocation keeps it current.
        directedLocationOverlay = new DirectedLocationOverlay(this);
        directedLocationOverlay.setShowAccuracy(true);

        // Add our overlay
        mapView.getOverlayManager().add(directedLocationOverlay);

        // Let's be sure to restore any map state if a saved instance state exists
        if (savedInstanceState != null) {
            // A missing key yields 0 for both zoom and coordinates. The saved fields keep update()
            // from replacing this view with the whole route.
            mapView.getController().setZoom(savedZoom = savedInstanceState.getInt(CHOSEN_ZOOM_LVL));
            mapView.getController().setCenter(new GeoPoint(savedLat = savedInstanceState.getDouble(CHOSEN_CENTER_LAT), savedLng = savedInstanceState.getDouble(CHOSEN_CENTER_LNG)));
        }

        // Location
        if (locationTrackingService.getLocation() != null) {
            // Draws the last known location right away instead of waiting for the next location
            // update.
            updateLocation(locationTrackingService.getLocation());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passes the activity lifecycle to the map view so osmdroid can resume and pause its own
        // work.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }
}

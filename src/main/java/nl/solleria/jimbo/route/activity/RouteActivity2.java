/*
 * Shows a route on an osmdroid map drawn from the route's local tile archive, with the user's
 * position, the route points and the start spots, and reacts when the user comes near a route
 * point. onCreate runs a fixed order: views and the location service first, then the proximity and
 * location listeners, then the map, and only then the overview and follow state, which reads
 * mapView. update() rebuilds the point clusterer, proximity alerts and start markers each time it
 * runs with complete route data. A proximity hit posts a notification; a media point also flashes
 * the alert button and an instruction point opens the tooltip, both hiding again after
 * AUTOHIDE_DELAY.
 */
package nl.solleria.jimbo.route.activity;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ToggleButton;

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
import nl.solleria.jimbo.route.model.StartLocation;
import nl.solleria.jimbo.route.util.RouteIconFactory;
import nl.solleria.jimbo.route.util.RouteIconFactoryImpl;
import nl.solleria.jimbo.route.view.RoutepointTooltipView;
import nl.solleria.jimbo.route.view.RoutesMapView;
import nl.solleria.jimbo.route.view.overlay.RouteLayer;
import nl.solleria.jimbo.services.LocationTrackingService;
import nl.solleria.jimbo.util.DialogHelper;

import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.mylocation.DirectedLocationOverlay;
import org.piwik.sdk.TrackHelper;

public class RouteActivity2 extends BaseRoutepointActivity  {

    /** The notification id */
    public static final int NOTIFICATION_ID = 44;

	/** Log tag */
	protected static final String TAG = "routeActivity";

    /** Shows the current media alert */
	protected Button alertButton;


    /** The toggle for following the user */
	protected ToggleButton trackingButton;

	/** Current instruction routepoint */
	protected InstructionRoutepoint currentInstruction;

	/**
	 * Created without route or themes in initializeView and rebuilt with both in update(), so
	 * icons drawn before the first update come from a factory lacking route data.
	 */
	protected RouteIconFactory markerFactory;

	protected ToggleButton routeModeToggle;

    /** The user-selected zoom level */
    private static final String CHOSEN_ZOOM_LVL = "map.zoom";
	/**
	 * Bundle keys written in onSaveInstanceState and read back in initializeView, prepareMap and
	 * initializeViewState.
	 */
	private static final String CHOSEN_CENTER_LAT = "map.x";
	private static final String CHOSEN_CENTER_LNG = "map.y";
	private static final String CHOSEN_FOLLOW = "map.follow";
	private static final String CHOSEN_ROUTE_MODE = "map.route.mode";
	/**
	 * followMode recentres the map on each location and isOverview fits the route bounding box;
	 * setIsOverview keeps them opposite, but dragging the map clears followMode alone.
	 */
	protected boolean followMode = false;
	protected boolean isOverview = true;

	private DirectedLocationOverlay directedLocationOverlay;
	protected ZoomingMarkerClusterer routepointsClusterer;
	protected Routepoint currentMediaAlert;
	protected Animation mediaDiscoveredAnimation;
    /**
     * Minimum zoom read from resources; setIsOverview raises the map to it.
     */
    protected int walkLevel;
    protected LocationTrackingService locationTrackingService;
    protected MapArchiveTileProviderBasic tileProvider;
    protected RoutepointTooltipView tooltip;
    protected Routepoint selectedRoutepoint;
    /** Temp for persistence */
    protected Integer savedZoom = null;
    /** Temp for persistence */
    protected Double savedLat = null;
    protected Double savedLng = null;
    protected RouteLayer routeLayer;
    /** The start markers that update() added last, taken off again when it runs once more. */
    protected List<Marker> startMarkers = new ArrayList<>();

    /**
     * The runnables are created once and reused so removeCallbacks can cancel a pending hide
     * before a new one is posted.
     */
    protected LocationTrackingService.LocationListener alertListener;
	protected Runnable alertButtonHider;
    protected Runnable tooltipHider;

    protected MapView mapView;

    private boolean hasFix = false;


	/** @see {@link nl.solleria.jimbo.activity.BaseActivity#onCreate(android.os.Bundle)} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		init();

		initializeView(savedInstanceState);

		checkGPSEnabled();

		// Only Routepoint targets react; the tracking label joins default name, route id and guid
		// with '~', e.g. "Mill~12~abc".
		alertListener = new LocationTrackingService.LocationListener() {
			@Override
			public void enteredProximityAlert(LocationTrackingService.ProximityAlertPoint alertPoint) {
				Object target = alertPoint.getObject();
				if (target instanceof Routepoint) {
                    Routepoint routepoint = (Routepoint)target;
					showNotification(routepoint);
					alertTriggered(routepoint);
					String targetLabel = String.format("%s~%s~%s", routepoint.getDefaultName(), route.getId(), routepoint.getGuid());
					TrackHelper.track().event("Route", "alert").name(targetLabel).value(1f).with(jimboApplication.getTracker());
				}
			}
		};
		// Registered before location updates start, and removed again in onDestroy.
		locationTrackingService.addListener(alertListener);

		addListener("location.location", new Blackboard.AppStateListener<Location>() {
            @Override
            public void onStateChanged(String key, Location value) {
                updateLocation(value);
            }
        });
		locationTrackingService.startLocationUpdates();

        // init the mapview
        prepareMap(savedInstanceState);

        // Must come after prepareMap, because setIsOverview reads the map's zoom level.
        initializeViewState(savedInstanceState);
	}

    /** Initializes the view state based on saved instance state  (see @link {@link #onSaveInstanceState(Bundle)}*/
    protected void initializeViewState(Bundle savedInstanceState) {
        // The saved overview choice is applied first because setIsOverview sets follow mode to its
        // inverse; the saved follow flag then overrides that, and a fresh start means overview
        // without following.
        if(savedInstanceState != null){
            setIsOverview(savedInstanceState.getBoolean(CHOSEN_ROUTE_MODE), false);
            setFollowMode(savedInstanceState.getBoolean(CHOSEN_FOLLOW));
        } else {
            setIsOverview(true, false);
            setFollowMode(false);
        }
    }

    protected int getContentViewId(){
        return R.layout.route;
    }

	protected void initializeView(Bundle savedInstanceState){
        markerFactory = new RouteIconFactoryImpl(this, null, null, R.drawable.ic_map_marker_background);
        walkLevel = getResources().getInteger(R.integer.WALKING_ZOOM_LEVEL);

        // Bundle getters return 0 for absent keys, so a bundle without these entries restores zoom
        // 0 centred at 0,0.
        if(savedInstanceState != null){
            savedZoom =  savedInstanceState.getInt(CHOSEN_ZOOM_LVL);
            savedLat =  savedInstanceState.getDouble(CHOSEN_CENTER_LAT);
            savedLng =  savedInstanceState.getDouble(CHOSEN_CENTER_LNG);
        }

        // keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Android requires window features to be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getContentViewId());

		routeModeToggle = findViewById(R.id.routeModeToggle);


		// the following button switches track user mode on and off
		trackingButton = findViewById(R.id.userTrackingToggle);

		// the alert button appears when the user is close to media
		alertButton = findViewById(R.id.mediaAlertButton);

		// the mapTooltip shows the routepoint
		tooltip = findViewById(R.id.routepointTooltip);
		// The tooltip starts hidden until a point is shown.
		tooltip.dismiss(false);

        initFilter();

		mediaDiscoveredAnimation = AnimationUtils.loadAnimation(this, R.anim.moi_discovery_animation);

		// Fetched here because onCreate uses it right after initializeView returns.
		locationTrackingService = jimboApplication.getServicesRegistry().getOrCreateService(LocationTrackingService.class.getSimpleName(), LocationTrackingService.class);

	}

	@Override
	protected void onDestroy() {
        // Releases the tile archive opened in prepareMap, drops all proximity alerts and the
        // listener, and stops updates only while they are still active, since back() may have
        // stopped them already.
        tileProvider.closeSources();
        locationTrackingService.clearProximityAlerts();
        locationTrackingService.removeListener(alertListener);
        if ( locationTrackingService.locationUpdatesActive() ) {
            locationTrackingService.stopLocationUpdates();
        }
		super.onDestroy();
	}

    /**
     * Called when the user presses the back button
     */
    @Override
    public void back(View button) {
        super.back(button);
        // Unlike onDestroy, updates are stopped here without checking whether they are active.
        locationTrackingService.clearProximityAlerts();
        locationTrackingService.stopLocationUpdates();
    }

    /** Shows a notification for the given routepoint */
    protected void showNotification(Routepoint routepoint){
        // The target activity is looked up by key, and the intent carries the route id and the
        // point's combined id.
        Class targetActivity = jimboApplication.getActivityClass("onRoutepointSelected");

        Intent resultIntent = new Intent(this, targetActivity);
        resultIntent.putExtra("nl.solleria.jimbo.route.id", routeId);
        resultIntent.putExtra("nl.solleria.jimbo.route.point.id", routepoint.getCombinedId());

        // task stack builder to construct a synthetic back stack
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(targetActivity);
        stackBuilder.addNextIntent(resultIntent);

        // With request code 0 and FLAG_UPDATE_CURRENT the extras of an existing pending intent are
        // replaced, and the fixed NOTIFICATION_ID makes each alert replace the previous
        // notification.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
            0, PendingIntent.FLAG_UPDATE_CURRENT
        );

        // On the channel the application creates; Android shows no notification without one.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "routePointNotification");
        mBuilder
            .setContentIntent(resultPendingIntent)
            .setContentTitle(routepoint.getName())
            .setContentText(Html.fromHtml(routepoint.getDescription(this)))
            .setSmallIcon(R.drawable.ic_notification)
            .setAutoCancel(true);

        // get a notification manager and post the notification
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.notify(NOTIFICATION_ID, mBuilder.build());
    }

	/**
	 * Recentres at once when switched on with a known location; otherwise the next location update
	 * does it.
	 */
	public void setFollowMode(boolean followMode){
        this.followMode = followMode;
        trackingButton.setChecked(followMode);

		if(followMode && locationTrackingService.getLocation() !=null ){
            centerOnUser(locationTrackingService.getLocation());
        }
	}

	public void setIsOverview(boolean overview, boolean animate) {
		isOverview = overview;
		// Below walkLevel the zoom is raised first, e.g. 12 becomes 16 when walkLevel is 16;
		// fitting the bounding box in overview may then change it again.
		if (mapView.getZoomLevel() < walkLevel) {
			mapView.getController().setZoom(walkLevel);
		}
		if ( overview && route != null ) {
			RoutesMapView.zoomToBoundingBox(mapView, route.getBbox(), animate);
		}
		// Overview and follow mode are exclusive: leaving overview starts following.
		setFollowMode(!overview);
	}


    public void alertTriggered(Routepoint routepoint) {
        // The same point does not retrigger, as it is compared with currentMediaAlert or
        // currentInstruction; other routepoint types cause no change here.
        if (routepoint instanceof MediaRoutepoint && ! routepoint.equals(currentMediaAlert)) {
            vibrator.vibrate(400);
            currentMediaAlert = routepoint;
            alertButton.setVisibility(View.VISIBLE);
            // setBackground exists only from API 16, so older devices keep the layout's
            // background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Drawable drawable = markerFactory.getDrawableIconForRoutepoint(routepoint);
                alertButton.setBackground(drawable);
            }
            alertButton.clearAnimation();
            alertButton.startAnimation(mediaDiscoveredAnimation);
            if (alertButtonHider == null) {
                alertButtonHider = new Runnable() {
                    @Override
                    public void run() {
                        alertButton.setVisibility(View.INVISIBLE);
                        alertButton.clearAnimation();
                    }
                };
            }
            // A pending hide is cancelled first, so the button stays visible for the full delay
            // after the latest alert.
            alertButton.removeCallbacks(alertButtonHider);
            int delay = getResources().getInteger(R.integer.AUTOHIDE_DELAY);
            alertButton.postDelayed(alertButtonHider, delay);
        } else if (routepoint instanceof InstructionRoutepoint && ! routepoint.equals(currentInstruction)) {
            vibrator.vibrate(400);
            currentInstruction = (InstructionRoutepoint) routepoint;
            showRoutepoint(currentInstruction);
        }
    }

    /**
     * Always returns false, which the marker click listener passes on as not handled.
     */
    public boolean showRoutepoint(Routepoint routepoint){
        tooltip.setRoutepoint(routepoint);
        selectedRoutepoint = routepoint;
        if (tooltipHider == null) {
            tooltipHider = new Runnable() {
                @Override
                public void run() {
                    tooltip.dismiss(true);
                }
            };
        }
        // Each new point restarts the hide timer.
        tooltip.removeCallbacks(tooltipHider);
        tooltip.postDelayed(tooltipHider, getResources().getInteger(R.integer.AUTOHIDE_DELAY));
        return false;
    }



    // Listeners

	public void toList(View button){
        Intent intent = jimboApplication.getIntentForActivity("onRoutepointListActivity");
		intent.putExtra("nl.solleria.jimbo.route.id", route.getId());
		startActivity(intent);
	}

	/** When the user clicks the tracking button */
	public void toggleFollowMode(View button) {
		// Without a known location there is nothing to centre on, so the user is informed instead
		// of toggling.
		if(locationTrackingService.getLocation() ==null){
			DialogHelper.inform(this, getResources().getString(R.string.location_not_determined  ));
		} else {
            setFollowMode(!followMode);
        }
	}

	public void toggleIsOverview(View button) {
		setIsOverview(!isOverview, true);
	}

    public void showAlert(View button) {
        alertButton.setVisibility(View.GONE);
        // Opens the point of the most recent media alert.
        onRoutepointSelected(currentMediaAlert);
    }

    public void tooltipDetails(View button){
        // The tooltip is dismissed first; details open only if a point has been shown.
        dismissTooltip(button);
        if (selectedRoutepoint != null) {
            onRoutepointSelected(selectedRoutepoint);
        }
    }

    public void dismissTooltip(View button){
        tooltip.dismiss(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Zoom, centre and both mode flags are stored so the map and modes can be rebuilt after
        // recreation.
        savedInstanceState.putInt(CHOSEN_ZOOM_LVL, mapView.getZoomLevel());

        savedInstanceState.putDouble(CHOSEN_CENTER_LAT, mapView.getMapCenter().getLatitude());
        savedInstanceState.putDouble(CHOSEN_CENTER_LNG, mapView.getMapCenter().getLongitude());
        savedInstanceState.putBoolean(CHOSEN_FOLLOW, followMode);
        savedInstanceState.putBoolean(CHOSEN_ROUTE_MODE, isOverview);
        super.onSaveInstanceState(savedInstanceState);
    }

    protected void centerOnUser(Location location) {
        if ( location != null ) {
            mapView.getController().setCenter(new GeoPoint(location.getLatitude(), location.getLongitude()));
        }
    }

    /**
     * Bearing, accuracy truncated to whole metres, and position update the arrow overlay, and
     * invalidate redraws the map.
     */
    protected void updateLocation(Location location) {
        if(followMode){
            centerOnUser(location);
        }

        directedLocationOverlay.setBearing(location.getBearing());
        directedLocationOverlay.setAccuracy((int) location.getAccuracy());
        directedLocationOverlay.setLocation(new GeoPoint(location.getLatitude(), location.getLongitude()));
        mapView.invalidate();
    }

	/**
	 * update() needs the map plus route, themes and points; any one being null skips it.
	 */
	protected boolean doNoUpdate() {
		return mapView == null || route == null || routeThemes == null || routepoints == null;
	}

    @Override
    protected void update() {
        if (doNoUpdate()) {
            return;
        }
        tooltip.dismiss(true);
        // Rebuilt now that route and themes are known, and handed to the tooltip so both use the
        // same icons.
        markerFactory = new RouteIconFactoryImpl(this, route, routeThemes, R.drawable.ic_map_marker_background);
		tooltip.setIconFactory(markerFactory);
        // The old clusterer is removed before a new one is added at overlay index 1, so repeat
        // updates do not stack markers.
        if ( routepointsClusterer != null ) {
            mapView.getOverlayManager().remove(routepointsClusterer);
        }
        routepointsClusterer = new ZoomingMarkerClusterer(this);
        mapView.getOverlayManager().add(1, routepointsClusterer);
		routepointsClusterer.setIcon(markerFactory.getBitmapForCluster());

        // Alerts are cleared before the loop adds them again; only media and instruction points
        // get one, at their trigger location.
        locationTrackingService.clearProximityAlerts();

        routeLayer.setRoute(route);
        for ( Routepoint r : routepoints ) {
            routepointsClusterer.add(createRoutepointMarker(r));
            if (r instanceof MediaRoutepoint || r instanceof InstructionRoutepoint) {
                locationTrackingService.addProximityAlert(new LocationTrackingService.SimpleProximityAlert(r.getTriggerLocation(), r));
            }
        }

        mapView.invalidate();
        // The restored position wins over the route box; these fields are not reset here, so every
        // later update returns to it.
        if ( savedZoom != null && savedLat != null && savedLng != null ) {
            mapView.getController().setZoom(savedZoom);
            mapView.getController().setCenter(new GeoPoint(savedLat, savedLng));
        } else if ( isOverview ) {
			RoutesMapView.zoomToBoundingBox(mapView, route.getBbox(), false);
		}

        // Start markers from the previous update are removed before the new ones are added and
        // remembered.
        mapView.getOverlays().removeAll(startMarkers);
        startMarkers.clear();
        for (StartLocation startLocation : route.getStartingSpots()) {
            Marker startMarker = createStartLocationMarker(startLocation);
            // Start icons are centred on their spot.
            startMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
            mapView.getOverlays().add(startMarker);
            startMarkers.add(startMarker);
        }
    }

    protected Marker createStartLocationMarker(final StartLocation startLocation ) {
        Marker marker = new Marker(mapView);
        GeoPoint geoPoint = new GeoPoint(startLocation.getLocation().getLat(), startLocation.getLocation().getLng());

        Drawable drawable = markerFactory.getDrawableIconForStartingPoint(startLocation);

        marker.setIcon(drawable);
        marker.setPosition(geoPoint);
        return marker;
    }

	/**
	 * Clicking a point's marker opens its tooltip through showRoutepoint.
	 */
	protected Marker createRoutepointMarker(final Routepoint routepoint) {
        Marker marker = new Marker(mapView);
        GeoPoint geoPoint = new GeoPoint(routepoint.getLocation().getLat(), routepoint.getLocation().getLng());

        Drawable drawable = markerFactory.getDrawableIconForRoutepoint(routepoint);

        marker.setIcon(drawable);
        marker.setPosition(geoPoint);
        marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker clickedMarker, MapView mapView) {
                return RouteActivity2.this.showRoutepoint(routepoint);
            }
        });

        return marker;
    }

    protected void prepareMap(Bundle savedInstanceState) {
        // osmdroid's base path and tile cache go to an app-private directory before the map view
        // is set up.
        File f = getDir("osmdroid", MODE_PRIVATE);
        Configuration.getInstance().setOsmdroidBasePath(f);
        Configuration.getInstance().setOsmdroidTileCache(new File(f, "tilecache"));

        mapView = findViewById(R.id.mapView);

        mapView.setClickable(true);
        mapView.setEnabled(true);
        mapView.setTilesScaledToDpi(true);
        mapView.setBuiltInZoomControls(false);
        mapView.setMultiTouchControls(true);

        // Tiles are read from the route's pixel tiles file rather than fetched online.
        tileProvider = new MapArchiveTileProviderBasic(getBaseContext(), getRouteService().getPixelTilesFile(routeId).getAbsolutePath());
        mapView.setTileProvider(tileProvider);

        mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any drag stops following so the map is not pulled back to the user; returning
                // false lets the map still handle the gesture.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    followMode = false;
                    trackingButton.setChecked(false);
                }
                return false;
            }
        });

        routeLayer = new RouteLayer(mapView);

        directedLocationOverlay = new DirectedLocationOverlay(this);
		directedLocationOverlay.setShowAccuracy(true);
        mapView.getOverlayManager().add(directedLocationOverlay);

        // Restores zoom and centre straight away; update() may set them again later.
        if(savedInstanceState != null){
            mapView.getController().setZoom(savedInstanceState.getInt(CHOSEN_ZOOM_LVL));
            mapView.getController().setCenter(new GeoPoint(savedInstanceState.getDouble(CHOSEN_CENTER_LAT), savedInstanceState.getDouble(CHOSEN_CENTER_LNG)));
        }

		// Draws the last known position at once instead of waiting for the next update.
		if (locationTrackingService.getLocation() != null) {
			updateLocation(locationTrackingService.getLocation());
		}
    }

    /**
     * An OverlayItem with empty title and snippet, drawn with the factory's user-location bitmap
     * centred on the location.
     */
    class UserLocationOverlay extends OverlayItem {
        public UserLocationOverlay(Location location){
            super("", "", new GeoPoint(location));
            Bitmap userLocationBitmap = markerFactory.getIconForUserLocation();
            setMarker(new BitmapDrawable(getResources(), userLocationBitmap));
            setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
        }
    }
}

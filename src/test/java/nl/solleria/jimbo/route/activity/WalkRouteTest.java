/*
 * Exercises the walking screens on the osmdroid map, the pixel map and the base variant, the
 * routepoint list and its filter, and the proximity alerts of LocationTrackingService. The @Before
 * enables GPS, grants fine location, waits for three synced routes and installs texel-duinen
 * through its detail screen's download button and the background download service. Tests open a
 * screen with start, feed position fixes through walkTo and then check overlays, the clusterer,
 * tiles, vibration, the notification with id 44, tracked packets and the started intents. walkTo
 * advances the clock by a second before each fix, so successive fixes are spaced like real
 * updates.
 */
package nl.solleria.jimbo.route.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.stream.JsonReader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.mylocation.DirectedLocationOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import nl.solleria.jimbo.RouteServerRule;
import nl.solleria.jimbo.objects.Package;
import nl.solleria.jimbo.route.ActivityConstants;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.basevariant.RouteActivity;
import nl.solleria.jimbo.route.model.MediaRoutepoint;
import nl.solleria.jimbo.route.model.Routepoint;
import nl.solleria.jimbo.route.services.RouteBackgroundDownloadService;
import nl.solleria.jimbo.route.services.RouteService;
import nl.solleria.jimbo.route.services.RoutepointService;
import nl.solleria.jimbo.services.LocationTrackingService;
import nl.solleria.jimbo.services.PackageService;

import static nl.solleria.jimbo.RouteServerRule.app;
import static nl.solleria.jimbo.RouteServerRule.await;
import static nl.solleria.jimbo.RouteServerRule.trackedPackets;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Walking an installed route (texel-duinen of the sample catalogue) on the osmdroid maps, with the
 * location fixes of Robolectric's location manager; the routepoint list and its filter.
 */
@RunWith(RobolectricTestRunner.class)
public class WalkRouteTest {

    static final String TEXEL = "texel-duinen";
    /**
     * Latitude and longitude pairs along the route: the start, the first instruction, a spot
     * between points and the lighthouse.
     */
    static final double[] START = {53.0975, 4.757}, INSTRUCTION = {53.1038, 4.7531}, BETWEEN = {53.108, 4.755},
            LIGHTHOUSE = {53.1125, 4.7558};

    @Rule
    public RouteServerRule server = new RouteServerRule();

    LocationManager locations;
    /**
     * The provider that walkTo stamps on its fixes; the base-variant test switches it to the
     * network provider when it turns GPS off.
     */
    String provider = LocationManager.GPS_PROVIDER;

    @Before
    public void installTexel() throws Exception {
        locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        RouteService routes = server.service(RouteService.name, RouteService.class);
        server.service("RoutepointService", RoutepointService.class);
        // the catalogue's three routes, synced from the server
        await(() -> {
            List<?> synced = RouteServerRule.blackboard().getVariable(RouteService.ROUTES);
            return synced != null && synced.size() == 3;
        });
        // installed from its detail screen, as a user would
        RouteDetailTest.open("onRouteSelected", TEXEL).findViewById(R.id.downloadroute).performClick();
        // The state map has no texel entry until the install was started, so await waits for the
        // entry before the download service is run.
        await(() -> ((Map) RouteServerRule.blackboard().getVariable(PackageService.PACKAGE_STATE_MAP)).get(TEXEL));
        RouteServerRule.runStartedService(RouteBackgroundDownloadService.class);
        // Each test starts with the package installed, so walking screens read local points and
        // tiles.
        assertTrue(Package.PackageUtils.isInstalled(routes.getPackageFromId(TEXEL)));
    }

    @Test
    public void walksTheRouteWithItsAlerts() {
        RouteActivity2 walk = start(RouteActivity2.class);
        // The clusterer is assigned once the points are placed, so await waits for it before any
        // overlay is inspected.
        await(() -> walk.routepointsClusterer);

        // the route line (outline and colour), all eight points, the start, the package's own tiles
        FolderOverlay line = overlay(walk, FolderOverlay.class);
        // The route line is a folder of two overlays, the outline and the coloured line.
        assertEquals(2, line.getItems().size());
        assertEquals(8, walk.routepointsClusterer.getItems().size());
        assertEquals(53.0975, overlay(walk, Marker.class).getPosition().getLatitude(), 1e-6);
        // Tiles come from the installed package. At zoom 16 each zoom-14 tile spans 4 by 4 tiles,
        // so 8408 * 4 + 1 = 33633 and 5329 * 4 + 1 = 21317 name a tile inside the zoom-14 tile
        // 8408, 5329.
        await(() -> walk.tileProvider.getMapTile(MapTileIndex.getTileIndex(14, 8408, 5329)));
        await(() -> walk.tileProvider.getMapTile(MapTileIndex.getTileIndex(16, 8408 * 4 + 1, 5329 * 4 + 1)));

        walkTo(START);
        assertEquals(53.0975, overlay(walk, DirectedLocationOverlay.class).getLocation().getLatitude(), 1e-6);
        // The start fix moves the location overlay but does not vibrate.
        assertEquals(0, shadowOf(vibrator()).getMilliseconds());

        walkTo(INSTRUCTION);
        // Reaching the instruction vibrates for 400 ms, opens the tooltip with its name and posts
        // the instruction notification.
        assertEquals(400, shadowOf(vibrator()).getMilliseconds());
        assertEquals(View.VISIBLE, walk.tooltip.getVisibility());
        assertEquals("Linksaf het schelpenpad op", text(walk.tooltip, R.id.routepointName));
        assertAlerted("Linksaf het schelpenpad op", walk.currentInstruction);

        walkTo(BETWEEN);
        walkTo(LIGHTHOUSE);
        // The lighthouse alert shows the alert button with its discovery animation, posts a
        // notification and sends a tracked alert event as the last packet.
        assertEquals(View.VISIBLE, walk.alertButton.getVisibility());
        assertTrue(shadowOf(walk.alertButton).getAnimations().contains(walk.mediaDiscoveredAnimation));
        assertAlerted("De oude vuurtoren", walk.currentMediaAlert);
        assertTrue(trackedPackets().get(trackedPackets().size() - 1)
                .contains("e_a=alert&e_n=De%20oude%20vuurtoren~texel-duinen~m-texel-vuurtoren"));

        walk.alertButton.performClick();
        // The alert button opens the detail screen for the point that raised the alert.
        assertOpened(walk, "onRoutepointSelected", walk.currentMediaAlert);
    }

    @Test
    public void baseVariantTogglesShowsThePointsListFilterAndBack() {
        // Only the network provider is on, so the screen's GPS-disabled dialog appears, and its
        // positive button opens the location source settings.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        provider = LocationManager.NETWORK_PROVIDER;
        RouteActivity walk = start(RouteActivity.class);
        await(() -> walk.routepointsClusterer);
        AlertDialog gpsOff = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.gps_disabled), shadowOf(gpsOff).getMessage());
        gpsOff.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(walk).getNextStartedActivity().getAction());

        // following needs a location
        assertTrue(walk.isOverview);
        walk.trackingButton.performClick();
        // Follow mode cannot start without a fix: the screen shows location_not_determined and
        // stays out of follow mode.
        assertEquals(app().getString(R.string.location_not_determined), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(walk.followMode);
        walkTo(START);
        // After a fix, leaving overview turns on following, checks the tracking button and centres
        // the map on the fix, to within 1e-5 of its latitude.
        walk.routeModeToggle.performClick();
        assertFalse(walk.isOverview);
        assertTrue(walk.followMode && walk.trackingButton.isChecked());
        assertEquals(START[0], walk.mapView.getMapCenter().getLatitude(), 1e-5);
        walk.trackingButton.performClick();
        assertFalse(walk.followMode);
        walk.routeModeToggle.performClick();
        assertTrue(walk.isOverview);

        // Index 5 of the loaded points is the spot, whose tooltip click opens the spot screen.
        Routepoint spot = walk.routepoints.get(5);
        walk.showRoutepoint(spot);
        assertEquals("Zeehondencentrum", text(walk.tooltip, R.id.routepointName));
        walk.tooltip.performClick();
        assertOpened(walk, "onSpotRoutepointSelected", spot);
        walk.showRoutepoint(spot);
        // The close icon hides the tooltip; one second of idling lets its hiding finish before
        // GONE is checked.
        click(walk, android.R.drawable.ic_menu_close_clear_cancel);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, walk.tooltip.getVisibility());

        click(walk, R.string.menu_routepoint_list);
        // The list screen gets only the route id, so no point id is checked.
        assertOpened(walk, "onRoutepointListActivity", null);
        click(walk, R.string.sort_filter);
        assertEquals(View.VISIBLE, walk.routepointFilterView.getVisibility());
        click(walk, R.string.back);
        // Back finishes the screen and stops the location updates it started.
        assertTrue(walk.isFinishing());
        assertFalse(walk.locationTrackingService.locationUpdatesActive());
    }

    @Test
    public void walksOnThePixelMap() {
        RouteActivityPixelMap walk = start(RouteActivityPixelMap.class);
        // the material markers of media and spots come from their images (Picasso batches on the
        // clock); the audio point has none, so it gets no marker
        await(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // Seven of the eight points get a marker, as the comment above explains.
            return walk.routepointsClusterer != null && walk.routepointsClusterer.getItems().size() == 7;
        });
        await(() -> walk.tileProvider.getMapTile(MapTileIndex.getTileIndex(14, 8408, 5329)));

        // The tracking button is hidden in overview and appears once route mode is on.
        assertEquals(View.GONE, walk.trackingButton.getVisibility());
        walk.routeModeToggle.performClick();
        assertShows(walk, R.string.route_mode);
        assertEquals(View.VISIBLE, walk.trackingButton.getVisibility());
        walkTo(START);
        walk.trackingButton.performClick();
        assertShows(walk, R.string.not_follow_mode);

        Toolbar bar = walk.findViewById(R.id.titleBar);
        // Menu items are run through performIdentifierAction, as a tap in the toolbar would run
        // them.
        bar.getMenu().performIdentifierAction(R.id.menu_route_ansichtkaart, 0);
        Intent postcard = shadowOf(walk).getNextStartedActivity();
        assertEquals(app().getIntentForActivity("onPostcard").getComponent(), postcard.getComponent());
        // The postcard screen gets a title extra built from the route.
        assertEquals("Groeten van Texel: dunes and lighthouse", postcard.getStringExtra(ActivityConstants.POSTCARD_TITLE));
        bar.getMenu().performIdentifierAction(R.id.menu_routepoint_list, 0);
        assertOpened(walk, "onRoutepointListActivity", null);

        // a point with details opens at once
        walkTo(LIGHTHOUSE);
        // On the pixel map, reaching the lighthouse vibrates, notifies, opens its detail at once
        // and tracks the alert.
        assertEquals(400, shadowOf(vibrator()).getMilliseconds());
        assertAlerted("De oude vuurtoren", walk.currentMediaAlert);
        assertOpened(walk, "onRoutepointSelected", walk.currentMediaAlert);
        assertTrue(trackedPackets().get(trackedPackets().size() - 1).contains("e_n=De%20oude%20vuurtoren~texel-duinen~m-texel-vuurtoren"));

        click(walk, R.string.back);
        assertTrue(walk.isFinishing());
    }

    @Test
    public void aPointAskedForTwiceGetsBothMarkers() throws Exception {
        RouteActivityPixelMap walk = start(RouteActivityPixelMap.class);
        // The point is built from JSON whose image lies in the installed package's media folder,
        // so the marker factory reads a local file.
        File media = new File(server.service(RouteService.name, RouteService.class).getPackagePath(TEXEL), "media");
        MediaRoutepoint point = new MediaRoutepoint(media + "/", null).fromJson(new JsonReader(new StringReader(
                "{\"guid\": \"p\", \"images\": [{\"imageUrl\": \"media/vuurtoren.png\", \"thumbnailUrl\": \"media/vuurtoren.png\"}]}")));
        List<Bitmap> markers = new ArrayList<>();
        // The same point is asked for twice in a row; both callbacks must arrive, and garbage
        // collection between rounds must not drop either of them.
        walk.markerFactory.getMapIconForRoutepoint(point, markers::add);
        walk.markerFactory.getMapIconForRoutepoint(point, markers::add);
        await(() -> {
            System.gc();
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return markers.size() == 2;
        });
    }

    @Test
    public void draggingThePixelMapBeforeAFixEndsFollowing() {
        RouteActivityPixelMap walk = start(RouteActivityPixelMap.class);
        // Route mode turns following on even before any fix.
        walk.routeModeToggle.performClick();
        assertTrue(walk.followMode);
        long now = SystemClock.uptimeMillis();
        // a finger down and two moves: the drag
        for (int y = 100; y <= 300; y += 100) {
            // MotionEvent.obtain takes down time, event time, action, x, y and meta state: a down
            // at y 100, then moves to 200 and 300 at the same x, with times 100 ms apart.
            walk.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + y, y == 100 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        assertFalse(walk.followMode);
        assertShows(walk, R.string.not_follow_mode);
        // Ending follow mode by dragging shows only the not_follow_mode text, and no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void listsTheRoutepointsAndOpensOne() {
        RoutepointListActivity list = start(RoutepointListActivity.class);
        // The list shows four points in this order; the instructions do not appear as rows.
        assertEquals(Arrays.asList("De oude vuurtoren", "Zeehonden op de plaat", "Vogels in de duinen", "Zeehondencentrum"), rows(list));
        // Getting a row through the adapter with a null convert view builds it fresh, and its
        // thumbnail must already hold a drawable.
        View row = list.listView.getAdapter().getView(0, null, list.listView);
        assertNotNull(((ImageView) row.findViewById(R.id.routepointThumb)).getDrawable());

        shadowOf(list.listView).performItemClick(3);
        // The fourth row is the spot, so a click opens the spot screen with that item's id.
        assertOpened(list, "onSpotRoutepointSelected", list.routepointListAdapter.getItem(3));
    }

    @Test
    public void filtersTheRoutepointsWithTheirCounts() {
        RoutepointListActivity list = start(RoutepointListActivity.class);
        // The filter panel stays hidden until the sort_filter view is clicked.
        assertEquals(View.GONE, list.routepointFilterView.getVisibility());
        click(list, R.string.sort_filter);
        assertEquals(View.VISIBLE, list.routepointFilterView.getVisibility());
        ListView options = list.routepointFilterView.findViewById(R.id.filterListView);
        // Each option label carries its count in brackets.
        assertEquals(Arrays.asList("Alles (5)", "Niets (0)", "Instructies (2)", "History (1)", "Nature (2)"), rows(options, R.id.sortFilterLabel));

        // The list fills asynchronously after a filter change, so each check waits for the
        // expected row count first.
        shadowOf(options).performItemClick(1);
        await(() -> rows(list).size() == 1);
        assertEquals("Zeehondencentrum", rows(list).get(0));
        // The chosen option's radio button becomes checked.
        assertTrue(((RadioButton) options.getChildAt(1).findViewById(R.id.radioButton)).isChecked());

        shadowOf(options).performItemClick(3);
        await(() -> rows(list).size() == 2);
        assertEquals("De oude vuurtoren", rows(list).get(0));

        // The first option brings back all four rows.
        shadowOf(options).performItemClick(0);
        await(() -> rows(list).size() == 4);
    }

    @Test
    public void alertsEnterWithinTheRadiusOneAtATimeAndExitBeyondOneAndAHalf() {
        // The tracking service is driven directly, without a screen, and the listener records each
        // enter and exit as in or out with the alert's object.
        LocationTrackingService tracking = server.service("LocationTrackingService", LocationTrackingService.class);
        List<String> events = new ArrayList<>();
        tracking.addListener(new LocationTrackingService.LocationListener() {
            public void enteredProximityAlert(LocationTrackingService.ProximityAlertPoint point) {
                events.add("in " + point.getObject());
            }

            public void exitedProximityAlert(LocationTrackingService.ProximityAlertPoint point) {
                events.add("out " + point.getObject());
            }
        });
        tracking.addProximityAlert(new LocationTrackingService.SimpleProximityAlert(new nl.solleria.jimbo.objects.Location(53.0, 4.0), "a"));
        // b lies 0.0002 degrees east of a, about 13 m at latitude 53, since a degree of longitude
        // there spans about 67 km.
        tracking.addProximityAlert(new LocationTrackingService.SimpleProximityAlert(new nl.solleria.jimbo.objects.Location(53.0, 4.0002), "b"));
        tracking.startLocationUpdates();

        // 0.0001 degrees of latitude is about 11 m. The distances in the comments bracket the
        // radius and one and a half times it: 11 m gives no entry, 13 m after an entry does not
        // exit, and 17 m does.
        walkTo(new double[]{53.0001, 4.0});        // 11 m from a
        assertEquals(Collections.emptyList(), events);
        walkTo(new double[]{53.0, 4.00006});       // 4 m from a, 9 m from b: the nearest
        walkTo(new double[]{53.0, 3.999806});      // 13 m from a: still in
        walkTo(new double[]{53.0, 3.99975});       // 17 m from a: out
        walkTo(new double[]{53.0, 4.0});           // a again: once only
        walkTo(new double[]{53.0, 4.0002});
        // Only the nearest alert is entered, a is not entered a second time, and b is entered once
        // the walker stands on it.
        assertEquals(Arrays.asList("in a", "out a", "in b"), events);

        // A fix with 100 m accuracy leaves both the location and the events unchanged, so the
        // longitude is still 4.0002.
        walkTo(new double[]{52.0, 4.0}, 100);      // too inaccurate: ignored
        assertEquals(4.0002, tracking.getLocation().getLongitude(), 1e-7);
        assertEquals(Arrays.asList("in a", "out a", "in b"), events);
    }

    void assertAlerted(String title, Routepoint point) {
        // The routepoint notifications use id 44; the assertion reads the latest one posted under
        // that id.
        Notification notification = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(44);
        assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("routePointNotification", notification.getChannelId());
        // The content intent may hold several intents; the last one is the screen that opens, and
        // earlier entries are not checked.
        Intent[] opens = shadowOf(notification.contentIntent).getSavedIntents();
        Intent open = opens[opens.length - 1];
        assertEquals(app().getActivityClass("onRoutepointSelected").getName(), open.getComponent().getClassName());
        assertEquals(TEXEL, open.getStringExtra(ActivityConstants.SELECTED_ROUTE_ID));
        assertEquals(point.getCombinedId(), open.getStringExtra(ActivityConstants.SELECTED_ROUTEPOINT_ID));
    }

    void assertOpened(Activity from, String key, Routepoint point) {
        // Takes the next started intent, so each call checks one launch in order.
        Intent opened = shadowOf(from).getNextStartedActivity();
        // The expected component is the one the app registers under the key, so a different screen
        // mapping needs no change here.
        assertEquals(app().getIntentForActivity(key).getComponent(), opened.getComponent());
        assertEquals(TEXEL, opened.getStringExtra(ActivityConstants.SELECTED_ROUTE_ID));
        // A null point skips the point id check, for screens opened with the route alone.
        if (point != null) {
            assertEquals(point.getCombinedId(), opened.getStringExtra(ActivityConstants.SELECTED_ROUTEPOINT_ID));
        }
    }

    <T extends BaseRoutepointActivity> T start(Class<T> screen) {
        // The screen gets only the route id; the wait ends once both its route and its points are
        // loaded.
        Intent intent = new Intent(app(), screen).putExtra(ActivityConstants.SELECTED_ROUTE_ID, TEXEL);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        await(() -> activity.routepoints != null && activity.route != null);
        return activity;
    }

    void walkTo(double[] latLng) {
        // An accuracy of 5 m is accurate enough to be accepted, unlike the 100 m fix in the alert
        // test.
        walkTo(latLng, 5);
    }

    void walkTo(double[] latLng, float accuracy) {
        // a fix a second after the last one: the location manager keeps the requested interval
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The fix carries the given provider; in the base-variant test that is the network
        // provider, the only one enabled there.
        Location fix = new Location(provider);
        fix.setLatitude(latLng[0]);
        fix.setLongitude(latLng[1]);
        fix.setAccuracy(accuracy);
        // Both clocks are set from the just-advanced Robolectric clock, so each fix is newer than
        // the last.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
        // Idling delivers the fix to the listeners and runs their updates before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    static android.os.Vibrator vibrator() {
        return (android.os.Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
    }

    static <T extends Overlay> T overlay(RouteActivity2 walk, Class<T> type) {
        // Returns the first overlay of the type in the map's overlay order, or null when there is
        // none.
        for (Overlay overlay : walk.mapView.getOverlays()) {
            if (type.isInstance(overlay)) {
                return type.cast(overlay);
            }
        }
        return null;
    }

    /** Clicks the view that shows the text or the image (resource id). */
    static void click(Activity activity, int resource) {
        List<View> found = new ArrayList<>();
        // The search is depth-first over the whole window and clicks the first match. With no
        // match, get(0) throws IndexOutOfBoundsException.
        find(activity.getWindow().getDecorView(), resource, found);
        found.get(0).performClick();
    }

    static void find(View view, int resource, List<View> found) {
        // A string resource is matched by a TextView's text or by any view's content description.
        // For any other resource the text is null, so only an ImageView whose drawable was created
        // from that resource id matches.
        String text = app().getResources().getResourceTypeName(resource).equals("string") ? app().getString(resource) : null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)
                || text != null && text.equals(view.getContentDescription())
                || view instanceof ImageView && ((ImageView) view).getDrawable() != null
                && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == resource) {
            found.add(view);
        }
        // Descends into every child of a view group, so nested views are searched as well.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            find(((ViewGroup) view).getChildAt(i), resource, found);
        }
    }

    static void assertShows(Activity activity, int text) {
        // Idles first so that text changes the screen posted are visible before the search.
        ShadowLooper.idleMainLooper();
        List<View> found = new ArrayList<>();
        find(activity.getWindow().getDecorView(), text, found);
        assertFalse(found.isEmpty());
    }

    static List<String> rows(RoutepointListActivity list) {
        // Gives an empty list while the adapter is not set yet, so a wait on the row count simply
        // keeps polling.
        return list.listView.getAdapter() == null ? Collections.emptyList() : rows(list.listView, R.id.routepointName);
    }

    static List<String> rows(ListView listView, int label) {
        List<String> rows = new ArrayList<>();
        // Builds every adapter row with a null convert view, so it counts all items and not just
        // the visible ones.
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            rows.add(text(listView.getAdapter().getView(i, null, listView), label));
        }
        return rows;
    }

    static String text(View parent, int id) {
        // The view must be a TextView; any other view throws ClassCastException.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}

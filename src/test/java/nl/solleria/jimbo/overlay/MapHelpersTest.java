/*
 * Checks the map overlays on a Robolectric activity: marker bitmaps taken from named asset
 * folders, the zoom buttons, the location button and the zooming cluster overlay. openMap gives
 * each test a map at zoom 10 centred on 53.2, 5.5, with no network tiles. A test adds its overlay
 * and calls draw() once so the overlay works out its button rects. It then taps through
 * dispatchTouchEvent and idles the main looper so zooms and pans finish before the asserts.
 */
package nl.solleria.jimbo.overlay;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

import nl.solleria.jimbo.MarkerFactory;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapHelpersTest {

    /**
     * The simulated GPS fix; it lies away from the map's starting centre, so the location test can
     * see the map move to it.
     */
    private static final GeoPoint HARBOUR = new GeoPoint(53.36, 5.21);

    private Activity activity;
    private MapView mapView;

    @Before
    public void openMap() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // osmdroid keeps its base path and its tile cache under the test activity's cache dir.
        Configuration.getInstance().setOsmdroidBasePath(activity.getCacheDir());
        Configuration.getInstance().setOsmdroidTileCache(new File(activity.getCacheDir(), "tilecache"));
        mapView = new MapView(activity);
        // No tiles are fetched over the network while the tests run.
        mapView.setUseDataConnection(false);
        activity.setContentView(mapView);
        mapView.getController().setZoom(10.0);
        mapView.getController().setCenter(new GeoPoint(53.2, 5.5));
        // Runs the work posted during setup before any test reads the view's size or projection.
        letTimePass(100);
    }

    private void letTimePass(int millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Renders the whole map onto an offscreen ARGB bitmap of the view's size; the tests read
     * button rects only after this draw.
     */
    private void draw() {
        mapView.draw(new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /**
     * A down and an up at the same point 20 ms apart, then two seconds of idling so any zoom or
     * pan animation ends before the caller asserts.
     */
    private void tap(int x, int y) {
        long now = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
        letTimePass(2000);
    }

    @Test
    public void markersComeFromTheIconAssetsOrElseTheDefault() {
        Resources resources = activity.getResources();
        Bitmap spot = MarkerFactory.getMarker(resources, "spot", 64, 74, "icon");
        Bitmap unknown = MarkerFactory.getMarker(resources, "no_such_icon", 64, 74, "icon");

        assertEquals(64, spot.getWidth());
        assertEquals(74, spot.getHeight());
        assertEquals(0xff1e88e5, spot.getPixel(32, 37));
        assertEquals(74, unknown.getHeight());
        // An unknown icon name still gives a bitmap of the asked size, but its centre pixel
        // differs from the spot icon's.
        assertNotEquals(spot.getPixel(32, 37), unknown.getPixel(32, 37));
        // the same name in another folder is that folder's (there: none, so the default)
        assertEquals(unknown.getPixel(32, 37), MarkerFactory.getMarker(resources, "spot", 64, 74, "map_icons").getPixel(32, 37));
        assertTrue(MarkerFactory.markerExists(resources, "icon", "spot"));
        assertFalse(MarkerFactory.markerExists(resources, "icon", "no_such_icon"));
    }

    @Test
    public void theZoomButtonsZoomTheMap() {
        ZoomOverlay zoom = new ZoomOverlay(activity);
        mapView.getOverlays().add(zoom);
        draw();

        Rect in = zoom.zoomInButton.getRect();
        Rect out = zoom.zoomOutButton.getRect();
        // The zoom-out button ends one Button.offset from the map's right edge, and the zoom-in
        // button lies wholly to its left.
        assertEquals(mapView.getWidth(), out.right + Button.offset(activity));
        assertTrue(in.right < out.left);

        tap(in.centerX(), in.centerY());
        // One tap on zoom-in takes zoom 10 to 11; two taps on zoom-out then take 11 to 9.
        assertEquals(11, mapView.getZoomLevelDouble(), 0.01);
        tap(out.centerX(), out.centerY());
        tap(out.centerX(), out.centerY());
        assertEquals(9, mapView.getZoomLevelDouble(), 0.01);
    }

    @Test
    public void theLocationButtonFollowsTheUserOnceThereIsAFix() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationOverlay overlay = new LocationOverlay(mapView);
        mapView.getOverlays().add(overlay);
        overlay.enableMyLocation();
        draw();
        Rect button = overlay.locationButton.getRect();
        // The location button's bottom sits two Button.offsets above the map's bottom edge.
        assertEquals(mapView.getHeight(), button.bottom + 2 * Button.offset(activity));

        tap(button.centerX(), button.centerY());
        // Before any fix the button does not turn following on.
        assertFalse(overlay.isFollowLocationEnabled());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(HARBOUR.getLatitude());
        fix.setLongitude(HARBOUR.getLongitude());
        fix.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(fix);
        // Lets the simulated fix reach the overlay before the second tap.
        letTimePass(100);

        tap(button.centerX(), button.centerY());
        assertTrue(overlay.isFollowLocationEnabled());
        assertEquals(HARBOUR.getLatitude(), mapView.getMapCenter().getLatitude(), 0.01);
        assertEquals(HARBOUR.getLongitude(), mapView.getMapCenter().getLongitude(), 0.01);
    }

    @Test
    public void tappingAClusterZoomsToItsMarkers() {
        ZoomingMarkerClusterer clusterer = new ZoomingMarkerClusterer(activity);
        clusterer.setIcon(MarkerFactory.getMarker(activity.getResources(), "spot", 40, 40, "icon"));
        // The first three points are within a few hundredths of a degree and cluster together at
        // zoom 10; the fourth is far off, so two clusters are expected.
        double[][] points = {{53.20, 5.50}, {53.21, 5.52}, {53.19, 5.51}, {52.5, 4.5}};
        for (double[] point : points) {
            Marker marker = new Marker(mapView);
            marker.setPosition(new GeoPoint(point[0], point[1]));
            clusterer.add(marker);
        }
        mapView.getOverlays().add(clusterer);
        draw();
        assertEquals(2, clusterer.reversedClusters().size());

        Point cluster = mapView.getProjection().toPixels(new GeoPoint(53.20, 5.50), null);
        tap(cluster.x, cluster.y);
        // The tap zooms in past level 12 to fit the three close markers.
        assertTrue(mapView.getZoomLevelDouble() > 12);
        assertEquals(53.20, mapView.getMapCenter().getLatitude(), 0.01);
        // The expected centre is the middle of the cluster's bounds: latitudes 53.19 to 53.21 give
        // 53.20, and longitudes 5.50 to 5.52 give 5.51.
        assertEquals(5.51, mapView.getMapCenter().getLongitude(), 0.01);
    }
}

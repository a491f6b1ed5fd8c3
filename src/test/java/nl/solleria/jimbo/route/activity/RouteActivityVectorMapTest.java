/*
 * Drives the vector-map route screen through RouteServerRule. installTexel turns on
 * USE_VECTOR_TILES, installs the texel package and returns its folder, and it must run before the
 * activity starts. The walk test then simulates GPS fixes, opens RouteActivityVectorMap through
 * the "onRouteGo" intent key and waits for the MapboxMap and its "clusters" source. Each later
 * step acts on the map the step before left behind: style, layers, clusters, cluster and point
 * taps, and route mode. The cold-start test clears Mapbox's static instance first, so the screen
 * must pick up the first fix that arrives after it opens.
 */
package nl.solleria.jimbo.route.activity;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import nl.solleria.jimbo.RouteServerRule;
import nl.solleria.jimbo.objects.Package;
import nl.solleria.jimbo.route.ActivityConstants;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.Routepoint;
import nl.solleria.jimbo.route.services.RouteBackgroundDownloadService;
import nl.solleria.jimbo.route.services.RouteService;
import nl.solleria.jimbo.route.services.RoutepointService;
import nl.solleria.jimbo.services.ConfigurationService;
import nl.solleria.jimbo.services.PackageService;

import static nl.solleria.jimbo.RouteServerRule.app;
import static nl.solleria.jimbo.RouteServerRule.await;
import static nl.solleria.jimbo.RouteServerRule.blackboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RouteActivityVectorMapTest {

    /**
     * Id of the route package installed and opened by both tests.
     */
    static final String TEXEL = "texel-duinen";

    @Rule
    public RouteServerRule server = new RouteServerRule();

    /** The configuration with USE_VECTOR_TILES on. */
    public static class VectorTilesConfiguration extends ConfigurationService {
        @Override
        public void initialize(Application application) {
            super.initialize(application);
            // Set after super.initialize, so this value replaces whatever the base service loaded
            // for the key.
            configurationValues.addProperty("USE_VECTOR_TILES", true);
        }
    }

    @Test
    public void walksAnInstalledRouteOnTheVectorMap() throws Exception {
        // a second part, the main route, after the approach
        server.edit("routes/texel.json", "\"type\": \"A\"}]", "\"type\": \"A\"}, {\"polyline\": {\"points\": \"odgcIoed\\\\~p@_q@\"}, \"type\": \"H\"}]");
        // The edit has to come before installing, so the installed package holds the second part
        // that the routePart1 checks rely on.
        File folder = installTexel();
        // A zoom-14 vector tile on disk shows that the tiles were downloaded with the package.
        assertTrue(new File(folder, "14/8408/5329.pbf").isFile());

        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location start = location(53.0975, 4.757);
        // The start fix is simulated before the activity opens, so the location component can
        // report it as the last known location.
        shadowOf(locationManager).simulateLocation(start);

        Intent intent = app().getIntentForActivity("onRouteGo").putExtra(ActivityConstants.SELECTED_ROUTE_ID, TEXEL);
        RouteActivityVectorMap activity = Robolectric.buildActivity(RouteActivityVectorMap.class, intent).setup().get();
        MapView mapView = activity.findViewById(R.id.mapView);
        // A one-slot array lets the lambda store the map; await polls it until the map is set.
        MapboxMap[] ready = new MapboxMap[1];
        mapView.getMapAsync(map -> ready[0] = map);
        MapboxMap map = await(() -> ready[0]);
        // The clusters source is awaited because the later checks and taps all read it.
        GeoJsonSource clusters = await(() -> (GeoJsonSource) map.getSource("clusters"));

        // the installed package's style, rendered
        assertEquals("file:/" + new File(folder, "style.json").getAbsolutePath(), map.getStyleUrl());
        // The package's tiles.json must point at the package folder's {z}/{x}/{y}.pbf files.
        assertTrue(new String(java.nio.file.Files.readAllBytes(new File(folder, "tiles.json").toPath()), "UTF-8")
                .contains(folder.getAbsolutePath() + "/{z}/{x}/{y}.pbf"));
        // Glyphs are expected under the app's files dir at mapstyle/glyphs.
        assertTrue(new File(app().getFilesDir(), "mapstyle/glyphs/FF Din Round Pro Bold/0-255.pbf").isFile());
        assertEquals(View.GONE, activity.findViewById(R.id.renderWaitScreen).getVisibility());
        assertEquals(start, map.getLocationComponent().getLastKnownLocation());

        // the menu's postcard, greeting from the route
        ((Toolbar) activity.findViewById(R.id.titleBar)).getMenu().performIdentifierAction(R.id.menu_route_ansichtkaart, 0);
        Intent postcard = shadowOf(activity).getNextStartedActivity();
        assertEquals(app().getIntentForActivity("onPostcard").getComponent(), postcard.getComponent());
        assertEquals("Groeten van Texel: dunes and lighthouse", postcard.getStringExtra(ActivityConstants.POSTCARD_TITLE));

        // the route's parts as line layers below the style's house numbers, their white underlays below all parts
        List<String> layers = new ArrayList<>();
        for (Layer layer : map.getLayers()) {
            layers.add(layer.getId());
        }
        // Passes only in this order, from bottom to top: part 1's underlay, part 0, part 1, then
        // the style's housenum-label layer.
        assertTrue(layers.toString(), layers.indexOf("routeUnderlayPart1") < layers.indexOf("routePart0")
                && layers.indexOf("routePart0") < layers.indexOf("routePart1")
                && layers.indexOf("routePart1") < layers.indexOf("housenum-label"));
        assertEquals(Color.parseColor("#ff2e7d32"), map.getLayer("routePart1").getPropertyValue("line-color"));
        assertEquals("square", map.getLayer("routePart0").getPropertyValue("line-cap"));

        // the routepoints clustered, the start apart
        List<Routepoint> routepoints = blackboard().getVariable(RoutepointService.ROUTEPOINTS);
        // A TreeSet makes the compare ignore order and repeats of combined ids.
        TreeSet<String> ids = new TreeSet<>();
        for (Routepoint routepoint : routepoints) {
            ids.add(routepoint.getCombinedId());
        }
        assertEquals(ids, propertyIds(clusters.getFeatureCollection().features()));
        assertTrue(clusters.getOptions().isCluster());
        // The start point goes in the separate "nonclusters" source, as exactly one feature.
        assertEquals(1, ((GeoJsonSource) map.getSource("nonclusters")).getFeatureCollection().features().size());

        // the whole route in view; a cluster tap zooms in two levels
        assertEquals(53.112, map.getCameraPosition().target.getLatitude(), 0.01);
        double zoom = map.getCameraPosition().zoom;
        Feature cluster = null;
        // Keeps the last rendered feature that has a "cluster" property.
        for (Feature feature : clusters.getRenderedFeatures(zoom)) {
            cluster = feature.hasProperty("cluster") ? feature : cluster;
        }
        tap(mapView, map.getProjection().toScreenLocation(latLng(cluster)));
        // A cluster tap raises the zoom by exactly two levels.
        assertEquals(zoom + 2, map.getCameraPosition().zoom, 0.001);

        // a point tap shows its tooltip
        Routepoint lighthouse = null;
        for (Routepoint routepoint : routepoints) {
            // Picks the last routepoint whose name contains "vuurtoren".
            lighthouse = routepoint.getName().contains("vuurtoren") ? routepoint : lighthouse;
        }
        tap(mapView, map.getProjection().toScreenLocation(new LatLng(lighthouse.getLocation().getLat(), lighthouse.getLocation().getLng())));
        assertEquals(lighthouse.getName(), ((TextView) activity.findViewById(R.id.routepointName)).getText().toString());
        // without a routepoint listener a point tap does nothing
        activity.geoJsonClusterer.setOnRoutepointClickListener(null);
        tap(mapView, map.getProjection().toScreenLocation(new LatLng(lighthouse.getLocation().getLat(), lighthouse.getLocation().getLng())));
        // After the second tap, the tooltip's height still equals the tooltip_height dimension.
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.tooltip_height), activity.findViewById(R.id.routepointTooltip).getLayoutParams().height);

        // in route mode the map follows the walker, and the location component shows where
        activity.findViewById(R.id.routeModeToggle).performClick();
        assertEquals(16, map.getCameraPosition().zoom, 0.001);
        Location walked = location(53.104, 4.760);
        shadowOf(locationManager).simulateLocation(walked);
        // Waits until following has moved the camera target exactly onto the new fix's latitude.
        await(() -> map.getCameraPosition().target.getLatitude() == 53.104);
        assertEquals(4.760, map.getCameraPosition().target.getLongitude(), 1e-9);
        assertEquals(walked, map.getLocationComponent().getLastKnownLocation());
    }

    @Test
    public void aColdStartWithoutAFixShowsTheFirstFixThatComes() throws Exception {
        installTexel();
        // Sets Mapbox's private static instance to null through reflection, so the activity starts
        // with no Mapbox set up.
        Field mapbox = Mapbox.class.getDeclaredField("instance");
        mapbox.setAccessible(true);
        mapbox.set(null, null);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        Intent intent = app().getIntentForActivity("onRouteGo").putExtra(ActivityConstants.SELECTED_ROUTE_ID, TEXEL);
        RouteActivityVectorMap activity = Robolectric.buildActivity(RouteActivityVectorMap.class, intent).setup().get();
        MapboxMap[] ready = new MapboxMap[1];
        activity.mapView.getMapAsync(map -> ready[0] = map);
        MapboxMap map = await(() -> ready[0]);
        Location walked = location(53.104, 4.760);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(walked);
        // No fix existed when the screen opened, so the first simulated one must become the last
        // known location.
        assertEquals(walked, await(() -> map.getLocationComponent().getLastKnownLocation()));
    }

    /**
     * Registers the vector-tile configuration and the route service, waits for the route list,
     * then starts the texel install. It runs the started download service, asserts that the
     * package state is INSTALLED and returns the package's folder.
     */
    File installTexel() {
        server.service("ConfigurationService", VectorTilesConfiguration.class);
        RouteService routes = server.service(RouteService.name, RouteService.class);
        // getPackageFromId needs the route list, so the list is awaited first.
        await(() -> blackboard().getVariable(RouteService.ROUTES));
        routes.startInstalling(routes.getPackageFromId(TEXEL));
        RouteServerRule.runStartedService(RouteBackgroundDownloadService.class);
        assertEquals(Package.State.INSTALLED, ((Map) blackboard().getVariable(PackageService.PACKAGE_STATE_MAP)).get(TEXEL));
        return routes.getPackagePath(TEXEL);
    }

    /**
     * A GPS fix with 5 m accuracy and wall-clock and elapsed-realtime stamps taken now. It then
     * sleeps a second, so each fix made after it carries a later SystemClock time.
     */
    static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime()));
        SystemClock.sleep(1000);
        return location;
    }

    /**
     * Casts the geometry to a Point, so it works only for point features such as rendered
     * clusters.
     */
    static LatLng latLng(Feature point) {
        com.mapbox.geojson.Point geometry = (com.mapbox.geojson.Point) point.geometry();
        return new LatLng(geometry.latitude(), geometry.longitude());
    }

    /**
     * Collects each feature's "id" string property in sorted order for a set compare.
     */
    static TreeSet<String> propertyIds(List<Feature> features) {
        TreeSet<String> ids = new TreeSet<>();
        for (Feature feature : features) {
            ids.add(feature.getStringProperty("id"));
        }
        return ids;
    }

    /**
     * A down and an up 50 ms apart; unlike the overlay test's tap, it does not idle the looper
     * afterwards.
     */
    static void tap(View view, PointF point) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
    }
}

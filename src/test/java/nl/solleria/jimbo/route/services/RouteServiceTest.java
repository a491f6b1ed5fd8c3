/*
 * Robolectric integration tests of RouteService against a local route server provided by
 * RouteServerRule, reading every result back from the Blackboard. Setup waits until the first sync
 * has published the three fixture routes. Most tests then drive the service by putting a
 * RouteFilter or a null into blackboard variables and awaiting the list it posts back. Installs
 * start a download and then run RouteBackgroundDownloadService explicitly. The install, uninstall
 * and update tests then check files on disk, the package state and progress maps, the notification
 * with id 42 and the tracked packets. Further tests cover the offline fallback, sorting and
 * filtering, filter amounts, route details, switching test mode and a failed download.
 */
package nl.solleria.jimbo.route.services;

import android.net.Uri;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.modules.DatabaseFileArchive;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.MapTileIndex;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import nl.solleria.jimbo.RouteServerRule;
import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.objects.Location;
import nl.solleria.jimbo.objects.Package;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.MediaRoutepoint;
import nl.solleria.jimbo.route.model.RoleThemeAmounts;
import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.route.model.Routepoint;
import nl.solleria.jimbo.services.PackageService;
import nl.solleria.jimbo.services.Service.SyncStatus;

import static nl.solleria.jimbo.RouteServerRule.app;
import static nl.solleria.jimbo.RouteServerRule.await;
import static nl.solleria.jimbo.RouteServerRule.notificationTitle;
import static nl.solleria.jimbo.RouteServerRule.trackedPackets;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RouteServiceTest {

    /**
     * Ids of the three fixture routes; expected orders below are written in terms of these.
     */
    static final String TEXEL = "texel-duinen", TERSCHELLING = "terschelling-brandaris", AMELAND = "ameland-hollum";
    /**
     * Role ids as the service uses them, both as filter values and as keys into RoleThemeAmounts.
     */
    static final String WALK = "uso.db.route_roles.WalkRouteRole", BIKE = "uso.db.route_roles.BikeRouteRole",
            HORSE = "uso.db.route_roles.HorseRouteRole";

    @Rule
    public RouteServerRule server = new RouteServerRule();

    Blackboard blackboard;
    /**
     * Every value posted under ROUTES_SYNC_STATUS, in the order it arrives.
     */
    List<Object> syncStatuses = new ArrayList<>();
    RouteService routes;

    @Before
    public void syncFromTheServer() {
        blackboard = RouteServerRule.blackboard();
        // The listener is added before the service is obtained, so statuses posted during its
        // first sync are recorded.
        blackboard.addAppStateListener(RouteService.ROUTES_SYNC_STATUS, (key, value) -> syncStatuses.add(value));
        routes = server.service(RouteService.name, RouteService.class);
        // Every test starts once all three routes from the server have been published.
        await(() -> ids(blackboard.getVariable(RouteService.ROUTES)).size() == 3);
    }

    @Test
    public void syncFillsTheDatabaseAndPostsStartThenFinish() {
        assertEquals(SyncStatus.start, syncStatuses.get(0));
        // The first and last recorded statuses bracket the sync, whatever comes between.
        assertEquals(SyncStatus.finish, syncStatuses.get(syncStatuses.size() - 1));
        assertEquals(Arrays.asList(AMELAND, TERSCHELLING, TEXEL), ids(blackboard.getVariable(RouteService.ROUTES)));
        Route texel = routes.getPackageFromId(TEXEL);
        assertEquals("http://127.0.0.1:8765/images/texel-duinen.png", texel.getImageUrl());
        assertEquals(Package.State.NOT_INSTALLED, texel.getState());
        // Themes are published as well, not only the route list.
        await(() -> blackboard.getVariable(RouteService.ROUTES_THEMES));
    }

    @Test
    public void serverDownStillGivesTheLocalList() {
        // With the server down and ROUTES cleared, a new list can only come from this update run
        // against the local database.
        server.stopServer();
        blackboard.putVariable(RouteService.ROUTES, null);
        routes.startUpdatingFromOnline();

        assertEquals(Arrays.asList(AMELAND, TERSCHELLING, TEXEL), ids(await(() -> blackboard.getVariable(RouteService.ROUTES))));
        // The online part is reported as error while the local list is still delivered.
        assertEquals(SyncStatus.error, blackboard.getVariable(RouteService.ROUTES_ONLINE_SYNC_STATUS));
    }

    @Test
    public void sortsFiltersAndSearches() {
        RouteFilter filter = new RouteFilter();
        // A default filter sorts by name.
        assertEquals(Arrays.asList(AMELAND, TERSCHELLING, TEXEL), list(filter));
        // Length order, shortest first, agrees with the brackets below: Ameland is outside both
        // brackets, Texel falls between 5000 and 15000, Terschelling is in the open-ended bracket.
        filter.setSortOrder(RouteFilter.SortOrder.Length);
        assertEquals(Arrays.asList(AMELAND, TEXEL, TERSCHELLING), list(filter));
        // Location order with no location set falls back to name order.
        filter.setSortOrder(RouteFilter.SortOrder.Location);
        assertEquals("without a location by name", Arrays.asList(AMELAND, TERSCHELLING, TEXEL), list(filter));
        // the distance in metres, about 21 km from here to Terschelling's start
        filter.setLocation(new Location(53.36, 4.90));
        assertEquals(Arrays.asList(TERSCHELLING, TEXEL, AMELAND), list(filter));
        // Terschelling is now first; its computed distance must be within 300 m of 20900.
        assertEquals(20900, ((List<Route>) blackboard.getVariable(RouteService.ROUTES)).get(0).getDistanceToCurrentLocation(), 300);
        // Moving the location close to Texel moves Texel to the front.
        filter.setLocation(new Location(53.10, 4.76));
        assertEquals(Arrays.asList(TEXEL, TERSCHELLING, AMELAND), list(filter));
        // Distances are filled in for every listed route, the last one included.
        assertTrue(((List<Route>) blackboard.getVariable(RouteService.ROUTES)).get(2).getDistanceToCurrentLocation() > 0);

        // Filtering keeps the current location sort order.
        filter.setRoleIds(Collections.singletonList(WALK));
        assertEquals(Arrays.asList(TEXEL, AMELAND), list(filter));
        // Role and theme filters combine: Texel is the only walking route with the nature theme.
        filter.setThemeIds(Collections.singletonList("theme-nature"));
        assertEquals(Collections.singletonList(TEXEL), list(filter));
        filter.setRoleIds(Collections.emptyList());
        // Several theme ids match a route having any of them, so beach or history together cover
        // all three routes.
        filter.setThemeIds(Arrays.asList("theme-beach", "theme-history"));
        assertEquals(Arrays.asList(TEXEL, TERSCHELLING, AMELAND), list(filter));
        filter.setThemeIds(Collections.emptyList());

        // Bracket bounds are in metres; a null upper bound means no upper limit.
        filter.setLengthBracket(new RouteFilter.LengthBracket(5000, 15000));
        assertEquals(Collections.singletonList(TEXEL), list(filter));
        filter.setLengthBracket(new RouteFilter.LengthBracket(15000, null));
        assertEquals(Collections.singletonList(TERSCHELLING), list(filter));
        filter.setLengthBracket(null);

        filter.setSearchText("Brandaris");
        assertEquals(Collections.singletonList(TERSCHELLING), list(filter));
        // A partial word still matches, so the search is not limited to whole words.
        filter.setSearchText("vuurtor");
        assertEquals(Collections.singletonList(TEXEL), list(filter));
        filter.setSearchText(null);

        // Nothing is installed in this test, so the installed-only filter leaves an empty list.
        filter.setFilterInstalled(true);
        assertEquals(Collections.emptyList(), list(filter));
    }

    @Test
    public void filterAmountsLeaveOutTheirOwnSelection() {
        RoleThemeAmounts amounts = blackboard.getVariable(RouteService.ROUTES_FILTER_AMOUNTS);
        // Unfiltered counts: all three routes, and per role and theme how many routes carry it.
        assertEquals(3, amounts.getAmount(RoleThemeAmounts.ALL));
        assertEquals(2, amounts.getAmount(WALK));
        assertEquals(1, amounts.getAmount(BIKE));
        assertEquals(1, amounts.getAmount(HORSE));
        assertEquals(2, amounts.getAmount("theme-nature"));
        assertEquals(2, amounts.getAmount("theme-history"));
        assertEquals(1, amounts.getAmount("theme-beach"));

        RouteFilter filter = new RouteFilter();
        filter.setRoleIds(Collections.singletonList(WALK));
        // Called only to make the service recompute the amounts for this filter.
        list(filter);
        amounts = blackboard.getVariable(RouteService.ROUTES_FILTER_AMOUNTS);
        // Role counts ignore the role selection, so Bike stays 1, while theme counts narrow to
        // walking routes: nature drops from 2 to 1, beach from 1 to 0.
        assertEquals(1, amounts.getAmount(BIKE));
        assertEquals(1, amounts.getAmount("theme-nature"));
        assertEquals(0, amounts.getAmount("theme-beach"));
    }

    @Test
    public void detailsOfARouteThatIsNotInstalled() {
        // Results are read right after this call, without waiting.
        routes.startRetrievingRouteDetails(TERSCHELLING);

        Route details = blackboard.getVariable(RouteService.ROUTES_ROUTE_DETAILS);
        assertEquals(TERSCHELLING, details.getId());
        assertEquals(Package.State.NOT_INSTALLED, details.getState());
        // The routepoint filter is pointed at the same details object.
        assertEquals(details, ((RoutepointFilter) blackboard.getVariable(RoutepointService.ROUTEPOINTS_FILTER)).getRoute());
        // no points and no database before the install
        assertNull(blackboard.getVariable(RoutepointService.ROUTEPOINTS));
        assertNull(routes.routepointsService.sqliteService);
    }

    @Test
    public void installsARouteAndListsItsPoints() {
        install(TEXEL);

        File folder = routes.getPackagePath(TEXEL);
        // Each file below comes from the downloaded package.
        assertTrue(routes.getMoiSqliteFile(TEXEL).isFile());
        assertTrue(routes.getPixelTilesFile(TEXEL).isFile());
        assertTrue(new File(folder, "media/vogels.wav").isFile());
        assertTrue(new File(folder, "local_image").isFile());
        // Tile at zoom 14, x 8408, y 5329 must be readable from the downloaded tiles archive under
        // the MAPNIK source.
        long tile = MapTileIndex.getTileIndex(14, 8408, 5329);
        assertNotNull(DatabaseFileArchive.getDatabaseFileArchive(routes.getPixelTilesFile(TEXEL)).getImage(TileSourceFactory.MAPNIK, tile));
        // A successful install leaves no installation marker next to the package folder.
        assertFalse(new File(folder.getParentFile(), TEXEL + ".installation").exists());
        Map<String, Package.Progress> progress = blackboard.getVariable(PackageService.PACKAGE_PROGRESS_MAP);
        assertEquals(100, progress.get(TEXEL).progress);
        // Notification 42 is the download notification and ends with the complete title.
        assertEquals(app().getString(R.string.package_download_notification_complete), notificationTitle(42));
        // Tracked packets are kept in order: start first, then finish.
        assertTrue(trackedPackets().get(0).contains("e_a=startDownload"));
        assertTrue(trackedPackets().get(1).contains("e_a=finishDownload"));

        RouteFilter installed = new RouteFilter();
        installed.setFilterInstalled(true);
        assertEquals(Collections.singletonList(TEXEL), list(installed));

        routes.startRetrievingRouteDetails(TEXEL);
        Route details = blackboard.getVariable(RouteService.ROUTES_ROUTE_DETAILS);
        assertEquals(Package.State.INSTALLED, details.getState());
        // Once installed, the image URL points into the local package folder rather than at the
        // server.
        assertTrue(details.getImageUrl().startsWith(folder.getAbsolutePath()));
        List<Routepoint> points = await(() -> blackboard.getVariable(RoutepointService.ROUTEPOINTS));
        assertEquals(8, points.size());
        // Thumbnail URLs are URIs whose path names a file in the package.
        assertTrue(new File(Uri.parse(points.get(1).getThumbNailImageUrl()).getPath()).isFile());
        assertEquals(MediaRoutepoint.class, points.get(0).getClass());
        RoleThemeAmounts amounts = await(() -> blackboard.getVariable(RoutepointService.ROUTEPOINTS_FILTER_AMOUNTS));
        assertEquals(5, amounts.getAmount(RoleThemeAmounts.ALL));
        assertEquals(2, amounts.getAmount(RoleThemeAmounts.INSTRUCTIONS));
        assertEquals(2, amounts.getAmount("theme-nature"));
        assertEquals(1, amounts.getAmount("theme-history"));
    }

    @Test
    public void switchingTestModeDeletesTheRoutesAlsoFromTheCache() throws Exception {
        install(TEXEL);
        routes.startRetrievingRouteDetails(TEXEL);
        Route texel = blackboard.getVariable(RouteService.ROUTES_ROUTE_DETAILS);
        // Flips whatever test mode is set; afterwards the route is gone from the service.
        blackboard.putVariable("TEST_MODE", !(Boolean) blackboard.getVariable("TEST_MODE"));
        assertNull(routes.getRoute(TEXEL));

        // a download that ends after the delete stores the route without its online copy
        routes.getSQLiteClient().installRoute(texel);
        // The route is stored again, and the list shows Texel alone.
        assertEquals(Collections.singletonList(TEXEL), list(new RouteFilter()));
    }

    @Test
    public void uninstallsARoute() {
        install(AMELAND);
        Route route = routes.getPackageFromId(AMELAND);
        // Uninstalling runs asynchronously; completion is seen in the package state map.
        routes.uninstall(route);
        await(() -> ((Map) blackboard.getVariable(PackageService.PACKAGE_STATE_MAP)).get(AMELAND) == Package.State.NOT_INSTALLED);

        assertFalse(routes.getPackagePath(AMELAND).exists());
        assertNull(routes.getInstalledRouteJson(AMELAND));
        // The third packet follows the two from the install.
        assertTrue(trackedPackets().get(2).contains("e_a=finishUninstall"));
    }

    @Test
    public void updatesWhenTheServerHasANewerVersion() throws Exception {
        install(AMELAND);
        // Bumps the version in the server fixture, so the next sync sees a newer route than the
        // installed one.
        server.edit("routes/ameland.json", "\"version\": 1", "\"version\": 2");
        // ROUTES is cleared so the awaited list is the one from this update.
        blackboard.putVariable(RouteService.ROUTES, null);
        routes.startUpdatingFromOnline();
        Route ameland = route(await(() -> blackboard.getVariable(RouteService.ROUTES)), AMELAND);
        assertEquals(Package.State.UPDATE_AVAILABLE, ameland.getState());

        routes.startInstalling(ameland);
        // The update runs through the same background download service as an install.
        RouteServerRule.runStartedService(RouteBackgroundDownloadService.class);
        assertEquals(2, routes.getPackageFromId(AMELAND).getInstalledMeta().getVersion());
        // After the update, the installed version is the server version.
        assertFalse(Package.PackageUtils.hasUpdate(routes.getPackageFromId(AMELAND)));
    }

    @Test
    public void failedDownloadPutsTheStateBackAndNotifiesTheError() {
        // With the server down, the download fails inside the background service.
        server.stopServer();
        routes.startInstalling(routes.getPackageFromId(TERSCHELLING));
        RouteServerRule.runStartedService(RouteBackgroundDownloadService.class);

        Map<String, Package.State> states = blackboard.getVariable(PackageService.PACKAGE_STATE_MAP);
        // The state is put back to NOT_INSTALLED, with no package folder or installation marker
        // left behind.
        assertEquals(Package.State.NOT_INSTALLED, states.get(TERSCHELLING));
        assertFalse(routes.getPackagePath(TERSCHELLING).exists());
        assertFalse(new File(routes.getLocalStorage(), TERSCHELLING + ".installation").exists());
        assertEquals(app().getString(R.string.package_download_error), notificationTitle(42));
    }

    /**
     * Waits for the DOWNLOADING state, runs the queued background download synchronously, then
     * expects INSTALLED.
     */
    void install(String id) {
        routes.startInstalling(routes.getPackageFromId(id));
        Map<String, Package.State> states = blackboard.getVariable(PackageService.PACKAGE_STATE_MAP);
        assertEquals(Package.State.DOWNLOADING, await(() -> states.get(id)));
        RouteServerRule.runStartedService(RouteBackgroundDownloadService.class);
        assertEquals(Package.State.INSTALLED, states.get(id));
        assertTrue(Package.PackageUtils.isInstalled(routes.getPackageFromId(id)));
    }

    /**
     * Clearing ROUTES first makes the awaited value the list computed for this filter, not the
     * previous one.
     */
    List<String> list(RouteFilter filter) {
        blackboard.putVariable(RouteService.ROUTES, null);
        blackboard.putVariable(RouteService.ROUTES_FILTER, filter);
        return ids(await(() -> blackboard.getVariable(RouteService.ROUTES)));
    }

    /**
     * A null list gives an empty id list, so setup can poll before routes exist.
     */
    static List<String> ids(List<Route> routes) {
        List<String> ids = new ArrayList<>();
        for (Route route : routes == null ? Collections.<Route>emptyList() : routes) {
            ids.add(route.getId());
        }
        return ids;
    }

    /**
     * Linear search by id; null when the id is absent.
     */
    static Route route(List<Route> routes, String id) {
        for (Route route : routes) {
            if (route.getId().equals(id)) {
                return route;
            }
        }
        return null;
    }
}

/*
 * Manages route packages: it keeps a local Spatialite route database, syncs it with the online
 * route API, installs and uninstalls offline route packages, and publishes results on the
 * application blackboard. initialize copies the database asset, sets up the HTTP and local
 * clients, length brackets and theme service, writes the initial filter and registers listeners,
 * and may then start an online update. Online results are written to SQLite in the background, and
 * a local retrieval then publishes routes, package states and filter amounts under the ROUTES*
 * keys. Lookups share a five-entry route cache that bulk updates and deletions empty. Install
 * writes vector style files, downloads images and points the route at local copies before storing
 * it.
 */
package nl.solleria.jimbo.route.services;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.LruCache;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.solleria.jimbo.activity.PackageCancelNotificationActivity;
import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.application.JimboApplication;
import nl.solleria.jimbo.client.GetObjectParallelTask;
import nl.solleria.jimbo.client.ResultCallBack;
import nl.solleria.jimbo.general.categorisation.Categorisation;
import nl.solleria.jimbo.objects.Package.PackageUtils;
import nl.solleria.jimbo.objects.Package.State;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.RoleThemeAmounts;
import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.services.BlackboardServiceListTask;
import nl.solleria.jimbo.services.BlackboardServiceTask;
import nl.solleria.jimbo.services.CategorisationService;
import nl.solleria.jimbo.services.ConfigurationService;
import nl.solleria.jimbo.services.PackageService;
import nl.solleria.jimbo.util.FileUtils;
import nl.solleria.jimbo.util.JsonTools;
import nl.solleria.jimbo.vectortiles.JsonStyleFileUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.piwik.sdk.TrackHelper;

/**
 * PackageService specialised for Route items filtered by RouteFilter; its local client is always
 * treated as a RouteSpatialiteService through getSQLiteClient.
 */
public class RouteService extends PackageService<Route, RouteFilter> {

    public static final String name = "RouteService";

    /**
     * Blackboard key for the local route list that startRetrievingRoutes fills with the current
     * filter applied.
     */
    public static final String ROUTES = "routes.routes";

    /**
     * Blackboard keys for the online route list, the active RouteFilter, the per-filter
     * RoleThemeAmounts and the route shown in detail.
     */
    public static final String ROUTES_ONLINE = "routes.online-routes";
    public static final String ROUTES_FILTER = "routes.filter";
    public static final String ROUTES_FILTER_AMOUNTS = "routes.filter.amounts";
    public static final String ROUTES_ROUTE_DETAILS = "routes.route.details";

    /**
     * Sync status keys handed to the retrieval tasks next to their result keys.
     */
    public static final String ROUTES_SYNC_STATUS = "routes.sync-status";
    public static final String ROUTES_ONLINE_SYNC_STATUS = "routes.online.sync-status";

    /**
     * Blackboard keys for the route theme Categorisation and its sync status, filled by
     * startRetrievingRouteThemes.
     */
    public static final String ROUTES_THEMES = "routes.themes";
    public static final String ROUTES_THEMES_SYNC_STATUS = "routes.themes.sync-status";

    /**
     * Configuration and service keys read in initialize; ROUTE_THEMES is also the name under which
     * the theme service is registered.
     */
    public static final String ROUTE_DB = "ROUTE_DB";
    public static final String ROUTE_API_URL = "ROUTE_API_URL";
    public static final String ROUTE_THEMES_SERVICE = "ROUTE_THEMES";
    public static final String ROUTE_THEMES_URL_KEY = "ROUTE_THEMES_URL";
    public static final String ROUTE_THEMES_FILE_KEY = "ROUTE_THEMES_FILE";
    /**
     * Configuration value of comma-separated "min-max" length brackets in which either bound may
     * be empty; initialize parses it into RouteFilter.LengthBracket objects.
     */
    public static final String ROUTES_LENGTH_BRACKETS = "ROUTES_LENGTH_BRACKETS";

    /**
     * File names looked up inside each route's package directory by getMoiSqliteFile and
     * getPixelTilesFile.
     */
    public static final String ROUTEPOINTS_SQLITE_FILE = "mois.sqlite";

    public static final String PIXEL_TILES_FILE = "mapdata.sqlite";

    public static final String DEFAULT_VECTOR_STYLE_NAME = "DEFAULT_VECTOR_STYLE_NAME";

    public static final String ROUTEPLANNER_SUPPORTED = "ROUTEPLANNER_SUPPORTED";

    public static final String USER_LOGIN_SUPPORTED = "USER_LOGIN_SUPPORTED";

    public static final String USE_VECTOR_TILES = "USE_VECTOR_TILES";

    public static final String OFFLINE_MAPSTYLE_BASE_PATH = "OFFLINE_MAPSTYLE_BASE_PATH";

    /**
     * Linked back to this service in initialize and used to load routepoints only for installed
     * routes.
     */
    protected RoutepointService routepointsService;

    /**
     * Running tasks are kept so that a new request can cancel the local retrieval, or be skipped
     * while the online or theme task is still unfinished.
     */
    protected BlackboardServiceListTask<RouteFilter, List<Route>> routesRetrievalTask;
    protected BlackboardServiceListTask<RouteFilter, List<Route>> onlineRetrievalTask;
    protected BlackboardServiceTask<Categorisation, Void> themesTask;

    protected AsyncTask<Route, Void, Void> updateTask;

    protected CategorisationService.NamedCategorisationService categorisationService;

    /**
     * testMode mirrors the TEST_MODE blackboard value so the listener can tell a real change from
     * a repeated write.
     */
    protected Blackboard.AppStateListener<RouteFilter> filterChangeListener;
    protected Blackboard.AppStateListener<Boolean> testModeChangeListener;
    protected boolean testMode = false;

    protected boolean plannerSupported = false;
    protected boolean loginSupported = false;
    protected boolean useVectorTiles = false;
    protected String defaultVectorStyleName;
    protected String offlineMapStyleBasePath;

    /**
     * Holds at most five routes by id, each with its package state already set; bulk updates and
     * deleteAllData evict everything so stale rows are not served.
     */
    protected LruCache<String, Route> routeCache = new LruCache<>(5);

    /**
     * Order matters: the local client must be set before themes and the initial filter are
     * prepared, and the online update runs last because it writes through that client.
     */
    @Override
    public void initialize(Application application) {
        super.initialize(application);

        // Gives the routepoint service a handle back to this service.
        routepointsService = this.application.getServicesRegistry().getOrCreateService("RoutepointService", RoutepointService.class);
        routepointsService.setRouteService(this);

        ConfigurationService config = this.application.getServicesRegistry().getOrCreateService("ConfigurationService", ConfigurationService.class);
        CategorisationService categorisationServiceInstance = this.application.getServicesRegistry().getOrCreateService("CategorisationService", CategorisationService.class);

        //Initialise sqlite client
        try {
            // The database asset is copied into the offline packages directory under the app's
            // files dir, and the resulting absolute path opens the Spatialite client.
            String offlinePackagesBasePathString = config.getAsString("OFFLINE_PACKAGES_BASE_PATH");
            File offlinePackagesBasePath = new File(application.getFilesDir(), offlinePackagesBasePathString);
            File sqliteDbFile = FileUtils.copyAsset("file:///android_asset/" + config.getAsString(ROUTE_DB), application.getAssets(), offlinePackagesBasePath, false);
            String sqliteDbUrl = sqliteDbFile.getAbsolutePath();
            RouteSpatialiteService client = new RouteSpatialiteService(sqliteDbUrl);
            String bracketsString = config.tryAsString(ROUTES_LENGTH_BRACKETS);
            // Parsing example: "-5,5-10,10-" gives (null,5), (5,10) and (10,null); for "10-" split
            // drops the trailing empty part, so the length check keeps index 1 from being read. A
            // non-numeric part throws NumberFormatException, which the IOException handler below
            // does not catch.
            if(bracketsString != null) {
                List<RouteFilter.LengthBracket> brackets = new ArrayList<>();
                String[] commaSeparated = bracketsString.split(",");
                for(String bracket: commaSeparated) {
                    String[] dashSeparated = bracket.split("-");
                    brackets.add(new RouteFilter.LengthBracket(StringUtils.isEmpty(dashSeparated[0]) ? null : Integer.parseInt(dashSeparated[0]),
                            dashSeparated.length > 1 && !StringUtils.isEmpty(dashSeparated[1]) ? Integer.parseInt(dashSeparated[1]) : null));
                }
                this.application.getBlackboard().putVariable(ROUTES_LENGTH_BRACKETS, brackets);
            }
            useVectorTiles = config.tryAsBoolean(USE_VECTOR_TILES);
            // The flag is copied into a static field on Route so Route objects can see it without
            // a service reference.
            Route.useVectorTiles = useVectorTiles;
            defaultVectorStyleName = config.tryAsString(DEFAULT_VECTOR_STYLE_NAME);
            offlineMapStyleBasePath = config.tryAsString(OFFLINE_MAPSTYLE_BASE_PATH);

            // Both clients are set only when the asset copy succeeds; on IOException neither is
            // set and an initialisation error message is put under application.error instead.
            String url = config.getAsString(ROUTE_API_URL);
            createHttpClient(url);
            setLocalClient(client);
        } catch (IOException e) {
            Log.e(TAG, "Error copying sqlite from assets", e);
            this.application.getBlackboard().putVariable("application.error", application.getString(R.string.initialisation_error));
        }

        // The theme service is created only when both the URL and the asset file are configured;
        // otherwise categorisationService stays null and theme retrieval does nothing.
        String url = config.tryAsString(ROUTE_THEMES_URL_KEY);
        String assetFile = config.tryAsString(ROUTE_THEMES_FILE_KEY);

        if (url != null && assetFile != null) {
            categorisationService = categorisationServiceInstance.addNamedService(ROUTE_THEMES_SERVICE, url, assetFile);
            startRetrievingRouteThemes();
        }

        objectTag = "route";
        objectsTag = "routes";

        loginSupported = config.getAsBoolean(USER_LOGIN_SUPPORTED);
        plannerSupported = config.getAsBoolean(ROUTEPLANNER_SUPPORTED);

        // Writes the initial filter and then registers the filter and test mode listeners.
        prepareFilterAndListeners();

        //Check if remote updates should be downloaded
        if (application.getResources().getBoolean(R.bool.updateLocalRouteDatabase)) {
            startUpdatingFromOnline();
        }
    }

    @Override
    protected Class<Route> getImplementingClass() {
        return Route.class;
    }

    @Override
    protected Class getDownloadServiceClass() {
        return RouteBackgroundDownloadService.class;
    }

    /**
     * Blocking HTTP GET of ROUTE_DETAIL_URL followed by the id and a slash, so id "17" requests
     * ".../17/". Returns null on a non-successful status or on any exception, parse errors
     * included, so callers see one null for every failure.
     */
    protected Route getOnlineRouteSynchronous(String id) {

        OkHttpClient client = new OkHttpClient();
        String api = application.getResources().getString(R.string.ROUTE_DETAIL_URL);

        Request request = new Request.Builder()
                .url(api + id + "/")
                .build();

        try {
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                return null;
            }
            String responseBodyString = response.body().string();

            return JsonTools.fromJsonString(Route.class, responseBodyString);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Local lookup first through the cache and SQLite; only on a miss is the route fetched online
     * and stored with updateRoute. If storing throws, null is returned even though the fetch
     * succeeded.
     */
    @Override
    public Route getPackageFromId(String id) {
        Route route = getRoute(id);
        if (route == null) {
            route = getOnlineRouteSynchronous(id);
            //Save offline
            try {
                getSQLiteClient().updateRoute(route);
            } catch (jsqlite.Exception e) {
                route = null;
            }
        }

        return route;
    }

    /**
     * Notifications exist only for routes known locally.
     */
    @Override
    protected boolean hasNotifications(String packageId) {
        return getRoute(packageId) != null;
    }

    @Override
    protected NotificationCompat.Builder buildNotification(JimboApplication application, boolean hasNotifications, int smallIcon, int ledOnMs, String packageId) {
        return super.buildNotification(application, hasNotifications, smallIcon, ledOnMs, packageId);
    }

    @Override
    protected int getNotificationId(String packageId) {
        // The same notification id is returned for every package id.
        return 42;
    }

    /**
     * The download notification opens PackageCancelNotificationActivity, which asks to cancel the
     * download while it runs and closes at once when it has ended.
     */
    @Override
    protected PendingIntent getNotificationIntent(String packageId) {
        // The cancel extra is true only while the package state is DOWNLOADING or INSTALLING.
        // Request code 0 with FLAG_UPDATE_CURRENT makes every package share one PendingIntent
        // whose extras are replaced on each call.
        State state = ((Map<String, State>) application.getBlackboard().getVariable(PACKAGE_STATE_MAP)).get(packageId);
        Intent intent = new Intent(application, PackageCancelNotificationActivity.class)
                .putExtra("nl.solleria.jimbo.download.EXTRA_ID", packageId)
                .putExtra(PackageCancelNotificationActivity.CANCEL_EXTRA, state == State.DOWNLOADING || state == State.INSTALLING);
        return PendingIntent.getActivity(application, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Stores nothing; route rows reach SQLite through updateRoutes, install and getPackageFromId.
     */
    @Override
    public void store(List<Route> values, RouteFilter filter) {

    }

    public SinglePackageHttpClient newSingleRouteClient(String url) {
        return new SinglePackageHttpClient(url);
    }

    /**
     * Fixed file locations inside a route's package directory.
     */
    public File getPixelTilesFile(String routeId) {
        return new File(getPackagePath(routeId), PIXEL_TILES_FILE);
    }

    public File getMapStyleFile(String routeId) {
        return new File(getPackagePath(routeId), "style.json");
    }

    public File getMoiSqliteFile(String routeId) {
        return new File(getPackagePath(routeId), ROUTEPOINTS_SQLITE_FILE);
    }

    /**
     * Streams an asset JSON file into target through JsonStyleFileUtils.changePaths, which is
     * given a map from JSON paths to replacement values. Writers are flushed from outermost to
     * innermost, and the finally block closes whatever was opened even when copying fails, while
     * the IOException still reaches the caller.
     */
    protected void writeJsonFile(File target, String sourceUrl, Map<String, String> replacements) throws IOException {
        OutputStream fos = null;
        OutputStreamWriter writer = null;
        InputStream assetInputStream = null;
        JsonWriter out = null;
        JsonReader in = null;

        try {
            fos = new FileOutputStream(target);
            writer = new OutputStreamWriter(fos);
            assetInputStream = FileUtils.openFromAssets(getJimboApplication().getAssets(), sourceUrl);
            out = new JsonWriter(writer);
            in = new JsonReader(new InputStreamReader(assetInputStream));
            JsonStyleFileUtils.changePaths(in, out, replacements);
            out.flush();
            writer.flush();
            fos.flush();
        } finally {
            if (in != null) in.close();
            if (out != null) out.close();
            if (assetInputStream != null) assetInputStream.close();
            if (writer != null) writer.close();
            if (fos != null) fos.close();
        }
    }

    /**
     * The shared map style directory is filled once: when it is missing, the sprites and glyphs
     * zips are copied, unpacked and deleted. A copy failure removes the partial directory so the
     * next install tries again, but the error is not rethrown and tiles.json and style.json are
     * still written.
     */
    protected void installVectorTiles(Route route) throws IOException {
        File vectorTilesPath = new File(getJimboApplication().getFilesDir(), offlineMapStyleBasePath);
        if (!vectorTilesPath.exists()) {
            //Copy all required assets from default map style
            File spritesFile;
            File glyphsFile;
            try {
                spritesFile = FileUtils.copyAsset("file:///android_asset/mapstyle/" + defaultVectorStyleName + "/sprites.zip", getJimboApplication().getAssets(), vectorTilesPath, true);
                FileUtils.unzip(spritesFile, vectorTilesPath);
                spritesFile.delete();

                glyphsFile = FileUtils.copyAsset("file:///android_asset/mapstyle/" + defaultVectorStyleName + "/glyphs.zip", getJimboApplication().getAssets(), vectorTilesPath, true);
                FileUtils.unzip(glyphsFile, vectorTilesPath);
                glyphsFile.delete();

            } catch (IOException ex) {
                if (vectorTilesPath.exists()) FileUtils.deleteRecursively(vectorTilesPath);

            }
        }

        //Prepare and copy tiles.json
        String tilesJsonUrl = "file:/" + getPackagePath(route.getId()).getAbsolutePath() + "/{z}/{x}/{y}.pbf";
        String tilesInputFile = "file:///android_asset/mapstyle/" + defaultVectorStyleName + "/tiles.json";
        File tilesOutputFile = new File(getPackageInstallPath(route), "tiles.json");
        Map<String, String> replacements = new HashMap<>(1);
        // Only the first entry of the tiles array is replaced.
        replacements.put("$.tiles[0]", tilesJsonUrl);

        writeJsonFile(tilesOutputFile, tilesInputFile, replacements);

        //Prepare and copy style.json
        String styleJsonInputFile = "file:///android_asset/mapstyle/" + defaultVectorStyleName + "/style.json";
        File styleOutputFile = new File(getPackageInstallPath(route), "style.json");
        String mapBoxUrlJsonPath = "file:/" + getPackagePath(route.getId()).getAbsolutePath() + "/tiles.json";
        String spriteUrl = "file:/" + vectorTilesPath.getAbsolutePath() + "/sprites/outdoors";
        String glyphsUrl = "file:/" + vectorTilesPath.getAbsolutePath() + "/glyphs/{fontstack}/{range}.pbf";

        // Both the mapbox and composite sources point at the same per-route tiles.json, while
        // sprites and glyphs come from the shared style directory.
        replacements = new HashMap<>(1);
        replacements.put("$.sources.mapbox.url", mapBoxUrlJsonPath);
        replacements.put("$.sources.composite.url", mapBoxUrlJsonPath);
        replacements.put("$.sprite", spriteUrl);
        replacements.put("$.glyphs", glyphsUrl);

        writeJsonFile(styleOutputFile, styleJsonInputFile, replacements);
    }

    protected JimboApplication getJimboApplication() {
        return super.application;
    }

    /**
     * Order: vector style files, then images into the install path, then image URLs rewritten to
     * the package path, then the SQLite row, then the superclass install, analytics and cache. The
     * route needs at least one image entry or get(0) throws. Checked errors are rethrown
     * unchecked; image download failures are only logged by downloadImage.
     */
    @Override
    public void install(Route route) {
        try {
            if (useVectorTiles) installVectorTiles(route);


            String localImageUrl = getPackageInstallPath(route).getAbsolutePath() + "/local_image";
            String localThumbnailImageUrl = getPackageInstallPath(route).getAbsolutePath() + "/local_thumbnail";
            downloadImage(route.getImageUrl(), localImageUrl);
            downloadImage(route.getThumbNailImageUrl(), localThumbnailImageUrl);
            route.getImages().get(0).setImage_url(getPackagePath(route.getId()).getAbsolutePath() + "/local_image");
            route.getImages().get(0).setThumbnail_url(getPackagePath(route.getId()).getAbsolutePath() + "/local_thumbnail");
            // The organisation logo is downloaded and rewritten only when both the organisation
            // and its list logo are present.
            if (route.getOrganisation() != null && route.getOrganisation().getListLogo() != null) {
                String localOrganisationImageUrl = getPackageInstallPath(route).getAbsolutePath() + "/local_organisation_image";
                downloadImage(route.getOrganisation().getListLogo(), localOrganisationImageUrl);
                route.getOrganisation().setListLogo(getPackagePath(route.getId()).getAbsolutePath() + "/local_organisation_image");
            }
            getSQLiteClient().installRoute(route);
            super.install(route);
            String routeAnalyticsId = getRouteAnalyticsId(route);
            TrackHelper.track().event("Route", "finishDownload").name(routeAnalyticsId).value(1f).with(getJimboApplication().getTracker());
            routeCache.put(route.getId(), route);
        } catch (jsqlite.Exception e) {
            Log.e(TAG, "Error installing route", e);
            throw new RuntimeException(e);
        } catch (IOException e) {
            Log.e(TAG, "Error installing route", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Analytics name is the route's default name, a tilde and the id, so name "Dune walk" with id
     * "17" gives "Dune walk~17".
     */
    private String getRouteAnalyticsId(Route route) {
        return String.format("%s~%s", route.getName().getDefaultValue(), route.getId());
    }

    @Override
    public void startInstalling(Route item) {
        String routeAnalyticsId = getRouteAnalyticsId(item);
        TrackHelper.track().event("Route", "startDownload").name(routeAnalyticsId).value(1f).with(getJimboApplication().getTracker());
        // Dropping the cached copy makes the next getRoute reload the route from SQLite with the
        // current package state.
        routeCache.remove(item.getId());
        super.startInstalling(item);
    }

    /**
     * Removes the SQLite installation before the superclass uninstall, then tracks it and caches
     * the passed route object.
     */
    @Override
    public void uninstall(Route route) {
        try {
            getSQLiteClient().uninstallRoute(route);
            super.uninstall(route);
            String routeAnalyticsId = getRouteAnalyticsId(route);
            TrackHelper.track().event("Route", "finishUninstall").name(routeAnalyticsId).value(1f).with(getJimboApplication().getTracker());
            routeCache.put(route.getId(), route);

        } catch (jsqlite.Exception e) {
            Log.e(TAG, "Error installing route", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Any running local retrieval is cancelled so that only the latest filter's results are
     * published. The filter is captured once and used for both the list and the amounts.
     */
    public void startRetrievingRoutes() {
        if (routesRetrievalTask != null) {
            routesRetrievalTask.cancel(true);
        }

        final RouteFilter filter = application.getBlackboard().getVariable(ROUTES_FILTER);
        routesRetrievalTask = new BlackboardServiceListTask<RouteFilter, List<Route>>(localClient, this.application, ROUTES, ROUTES_SYNC_STATUS) {
            @Override
            public void processResults(List<Route> results) {
                super.processResults(results);

                final Map<String, State> state_map = RouteService.this.application.getBlackboard().getVariable("package.state-map");
                // Each route gets UPDATE_AVAILABLE, INSTALLED or NOT_INSTALLED from PackageUtils.
                // The state map only gains ids it lacks, so a state already held there, such as
                // DOWNLOADING, is kept; the map is put back so the blackboard publishes the
                // change.
                for (Route route : results) {
                    route.setState(PackageUtils.isInstalled(route) ?
                            PackageUtils.hasUpdate(route) ? State.UPDATE_AVAILABLE : State.INSTALLED
                            : State.NOT_INSTALLED);
                    if (!state_map.containsKey(route.getId())) state_map.put(route.getId(), route.getState());
                }
                RouteService.this.application.getBlackboard().putVariable("package.state-map", state_map);
                // Amounts are counted for the same filter and given the theme categorisation
                // currently on the blackboard, which may still be null until themes arrive.
                RoleThemeAmounts amounts = getSQLiteClient().retrieveAmounts(filter);
                amounts.setRouteThemes(RouteService.this.application.getBlackboard().getVariable(ROUTES_THEMES));

                RouteService.this.application.getBlackboard().putVariable(ROUTES_FILTER_AMOUNTS, amounts);
            }
        };
        routesRetrievalTask.execute(filter);
    }

    /**
     * Publishes the route for the detail view, clears old routepoints and points the routepoint
     * filter at this route; the routepoint filter must already be on the blackboard. Routepoints
     * are loaded only for installed routes.
     */
    public void startRetrievingRouteDetails(String routeId) {
        Route r = getRoute(routeId);
        if (r != null) {
            application.getBlackboard().putVariable(ROUTES_ROUTE_DETAILS, r);
            application.getBlackboard().putVariable("routes.routepoints", null);
            RoutepointFilter routepointFilter = this.application.getBlackboard().getVariable("routes.routepoints.filter");
            routepointFilter.setRoute(r);
            this.application.getBlackboard().putVariable("routes.routepoints.filter", routepointFilter);
        }
        if (PackageUtils.isInstalled(r)) {
            routepointsService.startRetrievingRoutepoints(r);
        }
    }

    /**
     * Runs only for routes known locally. The fetched route takes the local installed meta and the
     * state from the map captured at call time, so installed information survives the refresh;
     * start, end and error calls are passed on to the listener.
     */
    public void startRetrievingRouteDetailsFromOnline(String routeId, ResultCallBack<Route> listener) {
        final Route route = getRoute(routeId);
        if (route == null) return;
        SinglePackageHttpClient client = newSingleRouteClient(application.getResources().getString(R.string.ROUTE_DETAIL_URL) + routeId + "/");
        final Map<String, State> state_map = application.getBlackboard().getVariable("package.state-map");
        new GetObjectParallelTask<>(client, new ResultCallBack<Route>() {
            @Override
            public void processResult(Route result) {
                result.setInstalledMeta(route.getInstalledMeta());
                result.setState(state_map.get(route.getId()));
                application.getBlackboard().putVariable(ROUTES_ROUTE_DETAILS, result);
                routeCache.put(result.getId(), result);
                listener.processResult(result);
            }

            @Override
            public void processError(Exception e) {
                listener.processError(e);
            }

            @Override
            public void onStart() {
                listener.onStart();
            }

            @Override
            public void onEnd() {
                listener.onEnd();
            }
        }).doExecute();
    }

    /**
     * Cache first, then SQLite; a route read from SQLite gets its state from the package state map
     * before caching. Unknown ids are not cached, so each miss queries SQLite again.
     */
    protected Route getRoute(String routeId) {
        Route r = routeCache.get(routeId);
        if (r == null) {
            r = getSQLiteClient().getRoute(routeId);
            if (r != null) {
                Map<String, State> state_map = application.getBlackboard().getVariable("package.state-map");
                r.setState(state_map.get(r.getId()));
                routeCache.put(routeId, r);
            }
        }

        return r;
    }

    public String getInstalledRouteJson(String routeId) {
        return getSQLiteClient().getInstalledRouteJson(routeId);
    }

    public String getInstalledRoutesJson() {
        return getSQLiteClient().getInstalledRoutesJson();
    }

    /**
     * Starts only when no earlier online task exists or it has finished. TEST_MODE must hold a
     * Boolean, since it is unboxed; live routes are requested only outside test mode.
     */
    public void startUpdatingFromOnline() {
        if (onlineRetrievalTask == null || onlineRetrievalTask.getStatus() == AsyncTask.Status.FINISHED) {
            RouteFilter filter = new RouteFilter();
            filter.setLive(!(Boolean) application.getBlackboard().getVariable("TEST_MODE"));
            onlineRetrievalTask = new BlackboardServiceListTask<RouteFilter, List<Route>>(httpClient, application, ROUTES_ONLINE, ROUTES_ONLINE_SYNC_STATUS) {
                @Override
                public void processResults(List<Route> results) {
                    super.processResults(results);

                    updateRoutes(results);
                }

                @Override
                public void processError(Exception e) {
                    // After an online failure the local database is listed instead, so the route
                    // list is still filled.
                    super.processError(e);

                    //If error with online connection, try to fetch local results
                    startRetrievingRoutes();
                }
            };
            onlineRetrievalTask.doExecute(filter);
        }
    }

    public void startRetrievingRouteThemes() {
        // Does nothing without a configured theme service or while a theme task is still running.
        if (categorisationService != null && (themesTask == null || themesTask.getStatus() == AsyncTask.Status.FINISHED)) {
            themesTask = new BlackboardServiceTask<Categorisation, Void>(categorisationService, RouteService.this.application, ROUTES_THEMES, ROUTES_THEMES_SYNC_STATUS) {
                @Override
                public void processResult(Categorisation result) {
                    super.processResult(result);
                    // Amounts published before the themes arrived are updated in place and
                    // republished; icons are preloaded only for a non-null result.
                    RoleThemeAmounts amounts = RouteService.this.application.getBlackboard().getVariable(ROUTES_FILTER_AMOUNTS);
                    if (amounts != null) {
                        amounts.setRouteThemes(result);
                        application.getBlackboard().putVariable(ROUTES_FILTER_AMOUNTS, amounts);
                    }
                    if (result != null) result.preloadIcons(application);
                }
            };
            themesTask.doExecute(null);
        }
    }

    /**
     * Clears SQLite and the cache, reloads the route list and refreshes the detail view if a route
     * is selected. A SQLite error is only logged, so the cache and lists are then left as they
     * were.
     */
    public void deleteAllData() {
        try {
            getSQLiteClient().removeAllRoutes();
            routeCache.evictAll();
            startRetrievingRoutes();
            Route selectedDetailRoute = application.getBlackboard().getVariable(ROUTES_ROUTE_DETAILS);
            if (selectedDetailRoute != null) {
                startRetrievingRouteDetails(selectedDetailRoute.getId());
            }
        } catch (jsqlite.Exception e) {
            Log.e(TAG, "Error removing routes", e);
        }
    }

    /**
     * Deletes all data once per app version: appVersion "X" uses the key "DELETED_FOR_VERSION_X".
     * Activity.getPreferences is per activity, so calling this from a different activity repeats
     * the deletion.
     */
    public void deleteForVersion(Activity activity, String appVersion) {
        SharedPreferences sharedPrefs = activity.getPreferences(Context.MODE_PRIVATE);
        String key = "DELETED_FOR_VERSION_" + appVersion;
        if (!sharedPrefs.getBoolean(key, false)) {
            deleteAllData();
            SharedPreferences.Editor edit = sharedPrefs.edit();
            edit.putBoolean(key, true);

            //Update internal storage for instant update (non-transactional)
            edit.apply();
        }
    }

    /**
     * An unfinished previous update is cancelled; a cancelled AsyncTask does not run
     * onPostExecute, so only the latest update triggers the reload.
     */
    protected void updateRoutes(List<Route> routes) {
        if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
            updateTask.cancel(true);
        }

        updateTask = new AsyncTask<Route, Void, Void>() {
            protected Void doInBackground(Route... data) {
                try {
                    // A failed write is only logged, and onPostExecute still evicts the cache and
                    // reloads from whatever SQLite holds.
                    getSQLiteClient().update(new ArrayList(Arrays.asList(data)));
                } catch (jsqlite.Exception e) {
                    Log.e(TAG, "Error updating routes from online source", e);
                }
                return null;
            }

            protected void onPostExecute(Void aVoid) {
                // cached routes may be older than the updated rows
                routeCache.evictAll();
                startRetrievingRoutes();
            }
        };
        // The thread pool executor lets the write run beside other AsyncTasks instead of waiting
        // on the default serial executor.
        updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, routes.toArray(new Route[0]));
    }

    protected RouteSpatialiteService getSQLiteClient() {
        return (RouteSpatialiteService) localClient;
    }

    /**
     * The sort order comes from the "sort" shared preference with Alphabet as default; valueOf
     * throws on a stored name that is not a SortOrder constant.
     */
    protected void prepareFilterAndListeners() {
        testMode = (Boolean) application.getBlackboard().getVariable("TEST_MODE");

        //Prepare initial filter
        RouteFilter initialFilter = new RouteFilter();
        initialFilter.setLive(!testMode);

        initialFilter.setSortOrder(RouteFilter.SortOrder.valueOf(application.getSharedPreferences()
                .getString("sort", RouteFilter.SortOrder.Alphabet.name())));
        application.getBlackboard().putVariable(ROUTES_FILTER, initialFilter);

        //Register listeners
        filterChangeListener = application.getBlackboard().addAppStateListener(ROUTES_FILTER, (k, v) -> {
            startRetrievingRoutes();
        });

        testModeChangeListener = application.getBlackboard().addAppStateListener("TEST_MODE", (key, value) -> {
            // Data is wiped only when the test mode value really changes, since live and test
            // routes come from different sets.
            if (testMode != value) {
                deleteAllData();
            }

            testMode = value;
        });
    }

    /**
     * The listeners are removed so the blackboard no longer calls into this service after destroy.
     */
    @Override
    public void destroy() {
        super.destroy();

        application.getBlackboard().removeAppStateListener(filterChangeListener);
        application.getBlackboard().removeAppStateListener(testModeChangeListener);
    }

    public boolean isPlannerSupported() {
        return this.plannerSupported;
    }

    public boolean isLoginSupported() {
        return loginSupported;
    }

    /**
     * Streams the URL into destinationPath in 1 KB chunks, creating parent directories first.
     * Every IOException is only logged, so the caller carries on and may point the route at a file
     * that was never written.
     */
    protected void downloadImage(String fileUrl, String destinationPath) {
        try {
            Log.d(TAG, "Downloading " + fileUrl + " to " + destinationPath);
            URL url = new URL(fileUrl);
            URLConnection connection = url.openConnection();
            connection.connect();

            // download the file
            InputStream input = new BufferedInputStream(connection.getInputStream());
            File filepath = new File(destinationPath);
            if (!filepath.exists()) {
                filepath.getParentFile().mkdirs();
            }
            OutputStream output = new FileOutputStream(destinationPath);

            byte[] data = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {

                output.write(data, 0, count);
            }

            // flushing output
            output.flush();
            // closing streams
            output.close();
            input.close();
            Log.d(TAG, "Finished downloading " + fileUrl);
        } catch (IOException e) {
            Log.e(TAG, "Error downloading image", e);
        }
    }
}

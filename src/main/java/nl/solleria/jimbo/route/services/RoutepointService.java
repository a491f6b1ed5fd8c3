/*
 * Loads the points of an installed route from that route's own database and publishes them on the
 * application's blackboard, together with per-theme counts. On initialize a fresh filter is stored
 * under the filter key, and a listener starts a new load whenever the blackboard reports a change
 * for that key. A second listener copies the routepoint matching a selected id into the details
 * key. Each load cancels an unfinished earlier task, reuses or replaces the inner database service
 * by route id, and runs the query in a background task whose callback writes the list first and
 * then the amounts. setRouteService must be called before any load, because database and media
 * paths come from it.
 */
package nl.solleria.jimbo.route.services;

import android.app.Application;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jsqlite.Stmt;

import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.application.JimboApplication;
import nl.solleria.jimbo.client.GetListParallelTask;
import nl.solleria.jimbo.client.ListDataProvider;
import nl.solleria.jimbo.client.ResultsCallbackLight;
import nl.solleria.jimbo.general.categorisation.Categorisation;
import nl.solleria.jimbo.objects.Package;
import nl.solleria.jimbo.objects.Spot;
import nl.solleria.jimbo.route.model.AmenityRoutepoint;
import nl.solleria.jimbo.route.model.InstructionRoutepoint;
import nl.solleria.jimbo.route.model.MediaRoutepoint;
import nl.solleria.jimbo.route.model.RoleThemeAmounts;
import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.route.model.Routepoint;
import nl.solleria.jimbo.route.model.SpotRoutepoint;
import nl.solleria.jimbo.services.Service;
import nl.solleria.spatialite.SpatialiteService;

public class RoutepointService implements Service {

    /**
     * Returned by getName.
     */
    public static final String name = "RoutepointService";

    /**
     * Blackboard key for the latest list of routepoints; the task callback writes it and the
     * selected-id listener reads it.
     */
    public static final String ROUTEPOINTS = "routes.routepoints";

    /**
     * Key under which the routepoint whose combined id matches the selected id is published.
     */
    public static final String ROUTEPOINT_DETAILS = "routes.routepoint.details";

    /**
     * Key holding the shared RoutepointFilter; once setup has finished, a change under this key
     * starts a new load.
     */
    public static final String ROUTEPOINTS_FILTER = "routes.routepoints.filter";

    /**
     * Key for the RoleThemeAmounts computed after each list arrives.
     */
    public static final String ROUTEPOINTS_FILTER_AMOUNTS = "routes.routepoints.amounts";

    /**
     * Folder names inside a route package; getMediaPath and getSpotMediaPath join them to the
     * package path.
     */
    public static final String MEDIA_DIR = "media";
    public static final String MEDIA_PREFIX = MEDIA_DIR + "/";
    public static final String SPOT_MEDIA = "poi_images";
    public static final String SPOT_MEDIA_PREFIX = SPOT_MEDIA + "/";

    /**
     * Database service of the route loaded last; the previous one is destroyed before it is
     * replaced by a service for another route id.
     */
    protected RoutepointSqliteService sqliteService;
    protected JimboApplication application;
    protected Blackboard.AppStateListener<RoutepointFilter> filterChangeListener;
    /**
     * The most recent load; an unfinished one is cancelled before the next one starts.
     */
    protected GetListParallelTask<RoutepointFilter, List<Routepoint>> routepointTask;
    /**
     * Gates the filter listener; it stays false until prepareFilterAndListeners has registered
     * everything.
     */
    protected boolean shouldUpdate;
    protected RouteService routeService;

    /**
     * Needed before any load, since createSqliteService and both media path methods call
     * routeService.
     */
    public void setRouteService(RouteService routeService) {
        this.routeService = routeService;
    }

    @Override
    public void initialize(Application app) {
        // The application must be a JimboApplication, or this cast throws ClassCastException.
        this.application = (JimboApplication) app;
        prepareFilterAndListeners();
    }

    /**
     * Keeps the open database when it already belongs to the route's id, and otherwise destroys it
     * and opens the route's file given by routeService. Example: loading route A, then A again,
     * reuses one service; loading A and then B destroys A's service and opens B's.
     */
    protected void createSqliteService(Route route) {
        if (sqliteService == null || !sqliteService.getRouteId().equals(route.getId())) {
            if (sqliteService != null) {
                sqliteService.destroy();
            }
            String db = routeService.getMoiSqliteFile(route.getId()).getAbsolutePath();
            sqliteService = new RoutepointSqliteService(route.getId(), db);
        }
    }

    protected void startRetrievingRoutepoints(final RoutepointFilter routepointFilter) {
        // A filter without an installed route is ignored, and nothing is published: a route's
        // database exists only once it is installed.
        if (Package.PackageUtils.isInstalled(routepointFilter.getRoute())) {
            // Only a task that is still pending or running is cancelled; a finished one is simply
            // replaced.
            if (routepointTask != null && routepointTask.getStatus() != AsyncTask.Status.FINISHED) {
                routepointTask.cancel(true);
            }

            // Has to run before the task is built, because the task is handed sqliteService as its
            // data provider.
            createSqliteService(routepointFilter.getRoute());

            routepointTask = new GetListParallelTask<RoutepointFilter, List<Routepoint>>(sqliteService, new ResultsCallbackLight<List<Routepoint>>() {
                public void processResults(List<Routepoint> results) {
                    application.getBlackboard().putVariable(ROUTEPOINTS, results);
                    Categorisation routeThemes = application.getBlackboard().getVariable("routes.themes");
                    // Amounts are computed here in the callback, so each load runs the media and
                    // instruction queries a second time.
                    RoleThemeAmounts themeAmounts = sqliteService.retrieveAmounts(routepointFilter);
                    themeAmounts.setRouteThemes(routeThemes);
                    application.getBlackboard().putVariable(ROUTEPOINTS_FILTER_AMOUNTS, themeAmounts);
                }
            });

            routepointTask.doExecute(routepointFilter);
        }
    }

    /**
     * Reuses the filter that initialize stored on the blackboard and sets its route in place. It
     * does not put the filter back, so the load is started directly here rather than through the
     * filter listener.
     */
    public void startRetrievingRoutepoints(Route route) {
        RoutepointFilter routepointFilter = application.getBlackboard().getVariable(ROUTEPOINTS_FILTER);
        routepointFilter.setRoute(route);

        startRetrievingRoutepoints(routepointFilter);
    }

    protected void prepareFilterAndListeners() {
        shouldUpdate = false;
        RoutepointFilter routepointFilter = new RoutepointFilter();
        // Stored before the listener is added and while shouldUpdate is false, so this first put
        // starts no load.
        application.getBlackboard().putVariable(ROUTEPOINTS_FILTER, routepointFilter);

        filterChangeListener = new Blackboard.AppStateListener<RoutepointFilter>() {
            @Override
            public void onStateChanged(String key, RoutepointFilter filter) {
                if (shouldUpdate) {
                    startRetrievingRoutepoints(filter);
                }
            }
        };

        application.getBlackboard().addAppStateListener(ROUTEPOINTS_FILTER, filterChangeListener);

        // Scans the last published list for the selected id. With no list yet nothing is
        // published, and if several routepoints share a combined id, the last match is the one
        // left in the details key.
        application.getBlackboard().addAppStateListener("nl.solleria.jimbo.route.point.id", new Blackboard.AppStateListener<String>() {
            @Override
            public void onStateChanged(String key, String routepointId) {
                List<Routepoint> routepoints = application.getBlackboard().getVariable(ROUTEPOINTS);

                if (routepoints != null) {
                    for (Routepoint routepoint : routepoints) {
                        if (routepointId.equals(routepoint.getCombinedId())) {
                            application.getBlackboard().putVariable(ROUTEPOINT_DETAILS, routepoint);
                        }
                    }
                }
            }
        });

        shouldUpdate = true;
    }

    /**
     * Closes the current route database, if one was ever opened.
     */
    public void destroy() {
        if (sqliteService != null) {
            sqliteService.destroy();
        }
    }

    /**
     * Runs the queries on one route's database, parsing each row's json into the matching
     * Routepoint subtype. A row that fails is logged and skipped; a query that fails is logged and
     * returns the rows collected up to that point, which may be none.
     */
    private class RoutepointSqliteService extends SpatialiteService implements ListDataProvider<List<Routepoint>, RoutepointFilter> {
        protected static final String MEDIA_QUERY = "select location, json from mois;";
        protected static final String INSTRUCTION_QUERY = "select id, json from instructions;";
        protected static final String AMENITY_QUERY = "select id, json from amenities;";
        protected static final String SPOT_QUERY = "select json from pois;";

        /**
         * Compared with the requested route's id in createSqliteService to decide whether this
         * service can be reused.
         */
        protected String routeId;

        public RoutepointSqliteService(String routeId, String databaseLocation) {
            super(databaseLocation);

            this.routeId = routeId;
        }

        public String getRouteId() {
            return routeId;
        }

        /**
         * Resolves each row's location inside the route's media folder and keeps only media that
         * passes the filter and is open at the filter's date. Example: location a/b.jpg becomes
         * the media folder path followed by /a/b.jpg.
         */
        public List<Routepoint> getMedia(final RoutepointFilter routepointFilter) {
            final List<Routepoint> routepoints = new ArrayList<Routepoint>();

            try {
                performQuery(MEDIA_QUERY, new ResultSetCallback() {
                    public void handleResult(Stmt result) throws jsqlite.Exception {
                        try {
                            String location = result.column_string(0);
                            String json = result.column_string(1);
                            String mediaPath = getMediaPath(routepointFilter.getRoute().getId()).getAbsolutePath() + "/";
                            String fullMediaPath = new File(mediaPath, location).getAbsolutePath();
                            MediaRoutepoint routepoint = new MediaRoutepoint(mediaPath, fullMediaPath)
                                    .fromJson(new JsonReader(new StringReader(json)));

                            if (routepointFilter.passesFilter(routepoint) && routepoint.isOpen(routepointFilter.getDate())) {
                                routepoints.add(routepoint);
                            }
                        } catch (Exception e) {
                            Log.e("spatialite_service", "Error handling SQL result", e);
                        }
                    }
                });

            } catch (Exception e) {
                Log.e("spatialite_service", "Error getting routepoints from db", e);
            }

            return routepoints;
        }

        /**
         * Every spot that parses is added with no filter check; its image prefix is the route's
         * poi_images folder.
         */
        public List<Routepoint> getSpots(final RoutepointFilter routepointFilter) {
            final List<Routepoint> routepoints = new ArrayList<Routepoint>();

            try {
                performQuery(SPOT_QUERY, new ResultSetCallback() {
                    public void handleResult(Stmt result) throws jsqlite.Exception {
                        try {
                            String json = result.column_string(0);
                            Spot spot = new Spot().fromJson(new JsonReader(new StringReader(json)));
                            String pathPrefix = getSpotMediaPath(routepointFilter.getRoute().getId()).getAbsolutePath() + "/";
                            SpotRoutepoint spotRoutepoint = new SpotRoutepoint(pathPrefix, spot);
                            routepoints.add(spotRoutepoint);
                        } catch (Exception e) {
                            Log.e("spatialite_service", "Error handling SQL result", e);
                        }
                    }
                });

            } catch (Exception e) {
                Log.e("spatialite_service", "Error getting routepoints from db", e);
            }

            return routepoints;
        }

        /**
         * Every amenity row that parses is added, identified by its id column.
         */
        public List<Routepoint> getAmenities(RoutepointFilter routepointFilter) {
            final List<Routepoint> routepoints = new ArrayList<Routepoint>();

            try {
                performQuery(AMENITY_QUERY, new ResultSetCallback() {
                    public void handleResult(Stmt result) throws jsqlite.Exception {
                        try {
                            String id = result.column_string(0);
                            String json = result.column_string(1);
                            AmenityRoutepoint routepoint = new AmenityRoutepoint(id)
                                    .fromJson(new JsonReader(new StringReader(json)));

                            routepoints.add(routepoint);

                        } catch (Exception e) {
                            Log.e("spatialite_service", "Error handling SQL result", e);
                        }
                    }
                });

            } catch (Exception e) {
                Log.e("spatialite_service", "Error getting routepoints from db", e);
            }

            return routepoints;
        }

        /**
         * Every instruction row that parses is added; getList decides whether instructions are
         * included at all.
         */
        public List<Routepoint> getInstructions(RoutepointFilter routepointFilter) {
            final List<Routepoint> routepoints = new ArrayList<Routepoint>();

            try {
                performQuery(INSTRUCTION_QUERY, new ResultSetCallback() {
                    public void handleResult(Stmt result) throws jsqlite.Exception {
                        try {
                            String id = result.column_string(0);
                            String json = result.column_string(1);
                            InstructionRoutepoint routepoint = new InstructionRoutepoint(id).fromJson(new JsonReader(new StringReader(json)));

                            routepoints.add(routepoint);

                        } catch (Exception e) {
                            Log.e("spatialite_service", "Error handling SQL result", e);
                        }
                    }
                });

            } catch (Exception e) {
                Log.e("spatialite_service", "Error getting routepoints from db", e);
            }

            return routepoints;
        }

        /**
         * Media are included only when filter.noInstructionsAndMedia() is false, and instructions
         * only when that holds and filter.instructions() is true. Spots and amenities are always
         * included. The result order is media, instructions, spots, amenities.
         */
        public List<Routepoint> getList(RoutepointFilter filter) {
            List<Routepoint> result = new ArrayList<Routepoint>();

            if (!filter.noInstructionsAndMedia()) {
                result.addAll(getMedia(filter));

                if (filter.instructions()) {
                    result.addAll(getInstructions(filter));
                }
            }

            result.addAll(getSpots(filter));

            result.addAll(getAmenities(filter));

            return result;
        }

        /**
         * Works on a copy of the filter with no selected themes, so the counts ignore the user's
         * theme choice but still apply the rest of the filter to media. The total counts media
         * plus instructions. A point adds one to its theme when the route's MediaThemes maps its
         * guid to that theme and it is open at the filter's date. Example: three open media mapped
         * to nature, nature and art give nature 2 and art 1.
         */
        public RoleThemeAmounts retrieveAmounts(RoutepointFilter filter) {
            RoleThemeAmounts result = new RoleThemeAmounts();
            RoutepointFilter unfilteredThemes = new RoutepointFilter(filter);
            unfilteredThemes.setSelectedThemes(Collections.EMPTY_LIST);

            List<Routepoint> instructions = getInstructions(unfilteredThemes);
            List<Routepoint> media = getMedia(unfilteredThemes);
            List<Routepoint> routepoints = new ArrayList<Routepoint>(media);
            routepoints.addAll(instructions);

            result.setInstructions(instructions.size());
            result.setNothing();
            result.setAll(routepoints.size());

            Route.MediaThemes mediaThemes = filter.getRoute().getMediaThemes();
            // Without MediaThemes no theme amounts are set, though the instruction count and the
            // total still are.
            if (mediaThemes != null) {
                for (Routepoint routepoint : routepoints) {
                    String theme = mediaThemes.get(routepoint.getGuid());
                    if (theme != null && routepoint.isOpen(unfilteredThemes.getDate())) {
                        result.setThemeAmount(theme, result.getAmount(theme) + 1);
                    }
                }
            }

            return result;
        }
    }

    /**
     * Media folder inside the route's package path.
     */
    public File getMediaPath(String routeId) {
        return new File(routeService.getPackagePath(routeId), MEDIA_DIR);
    }

    public File getSpotMediaPath(String routeId) {
        return new File(routeService.getPackagePath(routeId), SPOT_MEDIA);
    }

    public String getName() {
        return name;
    }
}

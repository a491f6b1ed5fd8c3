/*
 * Stores routes in a SpatiaLite `routes` table, one row per id holding a start point and two JSON
 * copies: the online one (`json`) and the installed one (`installedJson`). Reads turn a
 * RouteFilter into sets of SQL fragments through convertFilter, join them with createQuery and run
 * them with performQuery, which calls back once per row. List and count queries inner join the
 * `text_search` FTS table, which is rebuilt from `routes` by copying every row. A route written
 * without that rebuild is missing from those results until the next rebuild. instantiateRoute
 * merges the two JSON copies of a row into a single Route. Read failures are logged, and the rows
 * or counts gathered so far are returned.
 */
package nl.solleria.jimbo.route.services;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jsqlite.Stmt;

import nl.solleria.jimbo.client.ListDataProvider;
import nl.solleria.jimbo.route.model.RoleThemeAmounts;
import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.route.model.Routepoint;
import nl.solleria.jimbo.util.JsonTools;
import nl.solleria.spatialite.SpatialiteService;

public class RouteSpatialiteService extends SpatialiteService implements ListDataProvider<List<Route>, RouteFilter>  {

    // static
    protected static final String TAG = "route_spatialite_client";
    /**
     * Column 0 is the online JSON and column 1 the installed JSON, and instantiateRoute reads them
     * by these positions. A distance column added by convertFilter becomes column 2. The distinct
     * keyword collapses the duplicate rows that json_tree joins produce when a route matches more
     * than one theme or role.
     */
    protected static final String SELECT_PART = "distinct r.json, r.installedJson";
    /**
     * Because this is an inner join, routes whose ids are not yet in text_search are left out of
     * lists and counts.
     */
    protected static final String FROM_PART = "routes r INNER JOIN text_search t ON t.id = r.id";
    /**
     * insert or replace deletes the old row, so the subselect carries its installedJson into the
     * new row. Without it, refreshing from online would uninstall the route. Parameters are filled
     * in the order id, lng, lat, json, id, as MakePoint takes x before y.
     */
    protected static final String UPDATE_ROUTES_FROM_ONLINE_QUERY = "insert or replace into routes (id, location, json, installedJson) values ('%q', MakePoint(%q, %q, 4326), '%q', (select installedJson from routes where id = '%q'));";
    /**
     * Mirrors the online update. The fourth parameter becomes installedJson, and the subselect
     * keeps the row's existing online json.
     */
    protected static final String INSTALL_ROUTE_QUERY = "insert or replace into routes (id, location, installedJson, json) values ('%q', MakePoint(%q, %q, 4326), '%q', (select json from routes where id = '%q'));";
    /**
     * Only the installed copy is cleared. The row and its online json stay.
     */
    protected static final String UNINSTALL_ROUTE_QUERY = "update routes set installedJson = null where id = '%q';";
    /**
     * Removes rows that have no installed copy. A full online refresh runs this first, so routes
     * dropped online disappear while installed ones survive.
     */
    protected static final String DELETE_UNINSTALLED_QUERY = "delete from routes where installedJson is null;";
    /**
     * These three statements rebuild the FTS table from scratch instead of updating it row by row.
     */
    protected static final String DROP_FTS = "DROP TABLE IF EXISTS text_search;";
    protected static final String CREATE_FTS = "CREATE VIRTUAL TABLE text_search USING fts4(id, json, installedJson);";
    protected static final String INSERT_INTO_FTS = "INSERT INTO text_search (id, json, installedJson) SELECT id, json, installedJson FROM routes;";
    protected static final String DELETE_ALL = "delete from routes;";


    public RouteSpatialiteService(String dbPath) {
        super(dbPath);
    }

    // escapes single quotes for use inside an SQL string literal
    private static String escape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * The filter must not be null, because convertFilter dereferences it outside any try.
     * Exceptions thrown inside the row callback are wrapped, caught by the outer catch and logged,
     * and the routes read before the failure are still returned.
     */
    @Override
    public List<Route> getList(RouteFilter filter) {
        Set<String> select = new LinkedHashSet<>(Collections.singletonList(SELECT_PART));
        Set<String> from = new LinkedHashSet<>(Collections.singletonList(FROM_PART));
        Set<String> where = new LinkedHashSet<>();
        Set<String> orderBy = new LinkedHashSet<>();
        Set<String> groupBy = new LinkedHashSet<>();

        // This may add a distance column to select and any ordering fragments to orderBy.
        convertFilter(filter, select, from, where, orderBy);

        final String query = createQuery(select, from, where, orderBy, groupBy);
        final List<Route> result = new ArrayList<>();
        // This must use the same condition under which convertFilter adds the distance column.
        // Otherwise column 2 would be read when it does not exist, or ignored when it does.
        final boolean computeDistance = filter.getLocation() != null && filter.getSortOrder() == RouteFilter.SortOrder.Location;

        try {
            performQuery(query, stmt ->  {
                try {
                    Route route = instantiateRoute(stmt, computeDistance);
                    if (route != null) {
                        result.add(route);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error handling SQL result", e);
                    throw new RuntimeException(e);
                }
            });
            return result;
        } catch (Exception e) {
            Log.e(TAG, "Error getting routes from db", e);
            return result;
        }
    }

    /**
     * Reads straight from routes without the FTS join, so it finds a route even before text_search
     * is rebuilt. It returns the first row, or null when there is no row or the query fails.
     */
    public Route getRoute(String id) {
        final String query = "select json, installedJson from routes where id = '" + escape(id) + "'";

        final List<Route>  result = new ArrayList<>();

        try {
            performQuery(query, stmt -> {
                try {
                    result.add(instantiateRoute(stmt, false));
                } catch (Exception e) {
                    Log.e(TAG, "Error handling SQL result", e);
                    throw new RuntimeException(e);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Error getting object from db", e);
        }

        return result.size() > 0 ? result.get(0) : null;
    }

    /**
     * Returns the raw installed JSON of the first matching row, or null when no row matched or the
     * query failed.
     */
    public String getInstalledRouteJson(String id) {
        final String query = "select installedJson from routes where id = '" + escape(id) + "'";

        final List<String> result = new ArrayList<>();

        try {
            performQuery(query, stmt -> {
                try {
                    result.add(stmt.column_string(0));
                } catch (Exception e) {
                    Log.e(TAG, "Error handling SQL result", e);
                    throw new RuntimeException(e);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Error getting object from db", e);
        }

        return result.size() > 0 ? result.get(0) : null;
    }

    /**
     * Builds one JSON document from two queries, a count and then the rows. For installed copies A
     * and B the output is { "routes" : [{ "route"  : A},{ "route"  : B}],"meta":{"numFound": 2}}.
     * Each stored JSON is inserted verbatim without escaping. If the count query fails, numFound
     * stays 0.
     */
    public String getInstalledRoutesJson() {
        final String count = "select count(installedJson) from routes where installedJson IS NOT NULL;";
        final IntHolder countResult = new IntHolder(0);

        try {
            performQuery(count, stmt -> {
                try {
                    countResult.value = stmt.column_int(0);
                } catch (Exception e) {
                    Log.e(TAG, "Error handling SQL result", e);
                    throw new RuntimeException(e);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Error getting object from db", e);
        }

        final StringBuffer result = new StringBuffer("{ \"routes\" : [");
        final String query = "select installedJson from routes where installedJson IS NOT NULL;";

        try {
            final BooleanHolder firstResult = new BooleanHolder(true);

            performQuery(query, stmt -> {
                try {
                    // A comma goes before every element except the first, which the holder tracks
                    // across callbacks.
                    if (!firstResult.value) {
                        result.append(",");
                    } else {
                        firstResult.value = false;
                    }

                    result.append("{ \"route\"  : " + stmt.column_string(0) + "}");
                } catch (Exception e) {
                    Log.e(TAG, "Error handling SQL result", e);
                    throw new RuntimeException(e);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Error getting object from db", e);
        }

        result.append("]");
        result.append(",");
        result.append("\"meta\":{\"numFound\": " + String.valueOf(countResult.value) + "}}");

        return result.toString();
    }

    /**
     * Stores the route as the installed copy and rebuilds the FTS table right away.
     */
    public void installRoute(Route route) throws jsqlite.Exception {
        performUpdate(route, INSTALL_ROUTE_QUERY, true);
    }

    /**
     * Does not rebuild text_search, but the installed filter tests r.installedJson directly, so it
     * sees the change at once.
     */
    public void uninstallRoute(Route route) throws jsqlite.Exception {
        executeQuery(UNINSTALL_ROUTE_QUERY, null, new String[]{route.getId()});
    }

    public void removeAllRoutes() throws jsqlite.Exception {
        executeQuery(DELETE_ALL, null, null);
    }

    /**
     * Stores the route as the online copy and rebuilds the FTS table right away.
     */
    public void updateRoute(Route route) throws jsqlite.Exception{
        performUpdate(route, UPDATE_ROUTES_FROM_ONLINE_QUERY, true);
    }

    /**
     * First drops every uninstalled row, then writes each route, rebuilding the FTS table only
     * after the last write. With an empty list only the deletion runs, and the stale FTS rows are
     * hidden by the inner join.
     */
    public void update(List<Route> data) throws jsqlite.Exception{
        deleteUninstalledRoutes();
        for(int index = 0; index < data.size(); index++){
            Route route = data.get(index);
            performUpdate(route, UPDATE_ROUTES_FROM_ONLINE_QUERY, index == data.size() - 1);
        }
    }


    /**
     * Runs three queries: a total count, a count per role and a count per theme. Each per-role
     * count uses the filter with its roles removed, so it shows how many routes that role would
     * match under the remaining criteria, and themes work the same way. Only jsqlite exceptions
     * are caught, and the amounts filled so far are returned.
     */
    public RoleThemeAmounts retrieveAmounts(RouteFilter filter) {
        RoleThemeAmounts amounts = new RoleThemeAmounts();

        Set<String> from = new LinkedHashSet<>(Collections.singletonList(FROM_PART));
        Set<String> where = new LinkedHashSet<>();
        Set<String> groupBy = Collections.emptySet();
        Set<String> orderBy = Collections.emptySet();

        try {
            // The total honours only the installed flag and ignores the other criteria.
            if (filter.isFilterInstalled()) {
                where.add("r.installedJson is not null");
            }

            Set<String> select = Collections.singleton("count(*)");
            String query = createQuery(select, from, where, orderBy, groupBy);
            performQuery(query, stmt -> {
                amounts.setAll(stmt.column_int(0));
            });

            Set<String> roleSelect = new LinkedHashSet<>(
                    Arrays.asList("distinct jr.value as role", "count(jr.value) as amount")
            );
            Set<String> roleFrom = new LinkedHashSet<>(
                    Arrays.asList(
                            FROM_PART,
                            "json_tree(r.json, '$.roles') jr"
                    )
            );
            // Counts only the json_tree nodes under $.roles whose key is _clazz and takes their
            // values as role ids.
            Set<String> roleWhere = new LinkedHashSet<>(
                    Collections.singleton("jr.key = '_clazz'")
            );
            Set<String> roleGroupBy = new LinkedHashSet<>(
                    Collections.singletonList("jr.value")
            );

            // The copy leaves the caller's filter unchanged. Clearing the sort order is required
            // because orderBy is an immutable empty set, and adding a distance or sort fragment to
            // it would throw.
            RouteFilter filterWithoutRoles = new RouteFilter(filter);
            filterWithoutRoles.setRoleIds(Collections.emptyList());
            filterWithoutRoles.setSortOrder(null);
            // When themes are filtered, convertFilter joins jt, so the rows come per role and
            // theme pair.
            if (filterWithoutRoles.getThemeIds().size() > 0) {
                roleGroupBy.add("jt.value");
            }
            convertFilter(filterWithoutRoles, roleSelect, roleFrom, roleWhere, orderBy);

            query = createQuery(roleSelect, roleFrom, roleWhere, orderBy, roleGroupBy);
            performQuery(query, stmt -> {
                amounts.setRoleAmount(stmt.column_string(0), stmt.column_int(1));
            });

            Set<String> themeSelect = new LinkedHashSet<>(
                    Arrays.asList("distinct jt.value as routeThemeId", "count(jt.value) as amount")
            );
            Set<String> themeFrom = new LinkedHashSet<>(
                    Arrays.asList(
                            FROM_PART,
                            "json_tree(r.json, '$.routeThemeIds') jt"
                    )
            );
            Set<String> themeWhere = new LinkedHashSet<>(
                    Collections.singleton("jt.key = 'guid'")
            );
            Set<String> themeGroupBy = new LinkedHashSet<>(
                    Collections.singletonList("jt.value")
            );

            // This is the same pattern as for roles: the copy drops the themes, and clearing the
            // sort keeps convertFilter from writing into the immutable orderBy.
            RouteFilter filterWithoutThemes = new RouteFilter(filter);
            filterWithoutThemes.setThemeIds(Collections.emptyList());
            filterWithoutThemes.setSortOrder(null);
            if (filterWithoutThemes.getRoleIds().size() > 0) {
                themeGroupBy.add("jr.value");
            }
            convertFilter(filterWithoutThemes, themeSelect, themeFrom, themeWhere, orderBy);

            query = createQuery(themeSelect, themeFrom, themeWhere, orderBy, themeGroupBy);
            performQuery(query, stmt -> {
                amounts.setThemeAmount(stmt.column_string(0), stmt.column_int(1));
            });
        } catch (jsqlite.Exception e) {
            Log.e(TAG, "Error querying amounts", e);
        }

        return amounts;
    }

    protected void deleteUninstalledRoutes() throws jsqlite.Exception{
        executeQuery(DELETE_UNINSTALLED_QUERY, null, null);
    }

    /**
     * Appends fragments to the given sets. Because they are sets, a json_tree join that is already
     * present is not added twice. A sort fragment is added only for the Location, Alphabet and
     * Length orders.
     */
    protected void convertFilter(RouteFilter filter, Set<String> select, Set<String> from, Set<String> where, Set<String> orderBy) {
        if (filter.getSortOrder() != null) {
            switch (filter.getSortOrder()) {
                case Location:
                    // For lat 52.1 and lng 5.1 this produces GeomFromText('POINT(5.1 52.1)',
                    // 4326), with x before y. Without a location, Location sorting falls back to
                    // sorting by name.
                    if (filter.getLocation() != null) {
                        // both points are transformed to epsg:3035 before measuring the distance
                        String lat = "" + filter.getLocation().getLat();
                        String lng = "" + filter.getLocation().getLng();

                        select.add("Distance(Transform(GeomFromText('POINT(" + lng + " " + lat + ")', 4326), 3035), Transform(location, 3035)) as distance ");
                        orderBy.add("distance");
                    }
                    else {
                        orderBy.add("json_extract(r.json, '$.name[0].value')");
                    }
                    break;
                case Alphabet :
                    orderBy.add("json_extract(r.json, '$.name[0].value')");
                    break;
                case Length:
                    orderBy.add("json_extract(r.json, '$.length')");
                    break;
                default:
                    break;
            }
        }

        if (filter.isFilterInstalled()) {
            where.add("r.installedJson is not null");
        }

        // The theme ids are ORed, so themes a and b give (jt.value = 'a' or jt.value = 'b'). A
        // route passes if any one of its themes matches.
        if (filter.getThemeIds() != null && filter.getThemeIds().size() > 0) {
            List<String> themeParts = new ArrayList<>();

            for (String themeId : filter.getThemeIds()) {
                themeParts.add("jt.value = '" + escape(themeId) + "'");
            }

            from.add("json_tree(r.json, '$.routeThemeIds') jt");
            where.add("jt.key = 'guid'");
            where.add("(" + TextUtils.join(" or ", themeParts) + ")");
        }

        if (filter.getRoleIds() != null && filter.getRoleIds().size() > 0) {
            List<String> roleParts = new ArrayList<>();

            for (String roleId : filter.getRoleIds()) {
                roleParts.add("jr.value = '" + escape(roleId) + "'");
            }

            from.add("json_tree(r.json, '$.roles') jr");
            where.add("jr.key = '_clazz'");
            where.add("(" + TextUtils.join(" or ", roleParts) + ")");
        }

        RouteFilter.LengthBracket lengthBracket = filter.getLengthBracket();

        // The lower bound is inclusive and the upper bound exclusive. The bounds are inserted
        // unquoted.
        if (lengthBracket != null) {
            if (lengthBracket.getLower() != null) {
                where.add("json_extract(r.json, '$.length') >= " + lengthBracket.getLower() );
            }
            if (lengthBracket.getUpper() != null) {
                where.add("json_extract(r.json, '$.length') < " + lengthBracket.getUpper() );
            }
        }

        // The escaped text is wrapped in asterisks and matched against every column of
        // text_search.
        if (filter.getSearchText() != null) {
            where.add("text_search MATCH '*" + escape(filter.getSearchText()) + "*'");
        }
    }

    /**
     * The parameter order id, lng, lat, json, id fits both the install query and the update query.
     * The route must have a start location. A serialization IOException is rethrown as a
     * jsqlite.Exception.
     */
    protected void performUpdate(Route route, String query, boolean addToFTS) throws jsqlite.Exception{
        try {
            String json = JsonTools.toJsonString(route);
            String id = route.getId();

            executeQuery(query, null, new String[]{
                id, "" + route.getStartLocation().getLocation().getLng(), "" + route.getStartLocation().getLocation().getLat(), json, id
            });

            if(addToFTS) {
                updateFTS();
            }
        } catch (IOException e) {
            Log.e(TAG, "Error serializing route to json", e);
            throw new jsqlite.Exception("Error serializing route to json");
        }
    }

    /**
     * Copies the whole routes table, so the cost grows with the number of routes. This is why
     * update rebuilds only once, after its last write.
     */
    protected void updateFTS() throws jsqlite.Exception{
        executeQuery(DROP_FTS, null, null);
        executeQuery(CREATE_FTS, null, null);
        executeQuery(INSERT_INTO_FTS, null, null);
    }

    /**
     * Returns the installed copy when there is one, carrying the online meta and links and keeping
     * its own meta as the installed meta. Otherwise it returns the online copy. When both columns
     * are empty the result is null.
     */
    protected Route instantiateRoute(Stmt stmt, boolean computeDistance) throws jsqlite.Exception, IOException, InstantiationException, IllegalAccessException {
        Route result = JsonTools.fromJsonString(Route.class, stmt.column_string(0));
        Route installed = JsonTools.fromJsonString(Route.class, stmt.column_string(1));
        // A route installed before its online row existed keeps its own meta and links.
        if (result == null) {
            result = installed;
        }

        if (installed != null) {
            installed.setInstalledMeta(installed.getMeta());
            installed.setMeta(result.getMeta());
            installed.setLink(result.getLink());
            installed.setRouteDataLink(result.getRouteDataLink());
            installed.setTilesDataLink(result.getTilesDataLink());
            installed.setVectorTilesLink(result.getVectorTilesLink());

            result = installed;
        }

        // Column 2 exists only when convertFilter added the distance select.
        if (computeDistance) {
            result.setDistanceToCurrentLocation(stmt.column_double(2));
        }

        return result;
    }

    /**
     * Always returns null.
     */
    public Routepoint getRoutePoint(String id) { return null; }

    // mutable holder so lambdas can write a result
    class IntHolder {
        protected int value;

        IntHolder(int initialValue){
            value = initialValue;
        }
    }

    // mutable holder so lambdas can write a result
    class BooleanHolder {
        protected boolean value;

        BooleanHolder(boolean initialValue){
            value = initialValue;
        }
    }
}

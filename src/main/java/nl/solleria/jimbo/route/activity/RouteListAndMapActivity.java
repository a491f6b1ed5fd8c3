/*
 * Shows the available routes either as a list or on a map, with a second switcher that limits them
 * to installed routes. The shared route filter lives in the application blackboard under
 * "routes.filter": switcher changes, location fixes and sort/filter panel events each read it,
 * change it and write it back. Blackboard listeners registered in init push new route lists to
 * both views and keep the optional panel in step with the filter and the role/theme amounts. The
 * userChange flag keeps a switcher from being set back while it is the one reporting a change.
 * Every nested listener holds the activity only through a weak reference.
 */
package nl.solleria.jimbo.route.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import nl.solleria.jimbo.activity.BaseActivity;
import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.application.JimboApplication;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.RoleThemeAmounts;
import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.route.services.RouteFilter;
import nl.solleria.jimbo.route.services.RouteService;
import nl.solleria.jimbo.route.util.RouteIconFactoryImpl;
import nl.solleria.jimbo.route.view.BaseFilter;
import nl.solleria.jimbo.route.view.RoutesListView;
import nl.solleria.jimbo.route.view.RoutesMapView;
import nl.solleria.jimbo.route.view.RoutesSortFilter;
import nl.solleria.jimbo.services.LocationTrackingService;
import nl.solleria.jimbo.util.DialogHelper;
import nl.solleria.jimbo.widget.StateSwitcher;

import org.osmdroid.config.Configuration;

/**
 * Shows all available routes as a list or on a map.
 */
public class RouteListAndMapActivity extends BaseActivity implements StateSwitcher.StateListener, RoutesListView.RouteSelectedListener {
    /**
     * Bundle keys shared by saveInstanceState and restoreState; the two switcher states are stored
     * as enum ordinals.
     */
    protected static final String SAVED_DISPLAY_SWITCHER_STATE = "SAVED_DISPLAY_SWITCHER_STATE";
    protected static final String SAVED_DOWNLOADED_SWITCHER_STATE = "SAVED_DOWNLOADED_SWITCHER_STATE";
    protected static final String SAVED_MENU_STATE = "SAVED_MENU_STATE";
    protected static final String TAG = "route_list_map";
    protected RoutesListView listView;
    protected RoutesMapView mapView;
    protected StateSwitcher listMapSwitcher;
    protected StateSwitcher downloadedSwitcher;
    /**
     * True only while onStateChanged runs, so setRouteDisplayMode and setDownloadedState then skip
     * setting the switcher that raised the change.
     */
    protected boolean userChange = false;

    protected RoutesSortFilter routesSortFilter;
    protected PanelRouteFilterListener routeFilterListener;
    protected RoleThemeListener roleThemeListener;

    /**
     * Callers change the returned filter and then pass it to setRouteFilter, which stores it under
     * the same key that RouteFilterListener is registered for.
     */
    protected RouteFilter getRouteFilter() {
        return jimboApplication.getBlackboard().getVariable("routes.filter");
    }

    protected void setRouteFilter(RouteFilter routeFilter) {
        jimboApplication.getBlackboard().putVariable("routes.filter", routeFilter);
    }

    /**
     * This method displays the specified display-mode.
     */
    public void setRouteDisplayMode(RouteDisplayMode routeDisplayMode) {
        Log.d(TAG, "Setting display mode to: " + routeDisplayMode.name());
        // When the call comes from code (restore or defaults), the switcher is moved to match; the
        // ordinal doubles as the switcher state, List 0 and Map 1.
        if (!userChange) {
            listMapSwitcher.setState(routeDisplayMode.ordinal());
        }
        boolean listMode = routeDisplayMode == RouteDisplayMode.List;
        listView.setVisibility(listMode ? View.VISIBLE : View.GONE);
        mapView.setVisibility(listMode ? View.GONE : View.VISIBLE);
        // Each switch to the map zooms it to fit all routes again.
        if (!listMode) {
            mapView.zoomToShowAllRoutes();
        }
    }

    public void setDownloadedState(RouteDownloadedState downloadedState) {
        Log.d(TAG, "Setting downloaded state to: " + downloadedState.name());
        RouteFilter routeFilter = getRouteFilter();
        // Only MyRoutes turns installed-only filtering on; AllRoutes turns it off. The filter is
        // written back before the switcher is touched.
        boolean isFilterInstalled = downloadedState == RouteDownloadedState.MyRoutes;
        routeFilter.setFilterInstalled(isFilterInstalled);
        setRouteFilter(routeFilter);
        if (!userChange) {
            downloadedSwitcher.setState(downloadedState.ordinal());
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.list_map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The sort_filter item opens or closes the panel; every other item goes to the base class.
        if (item.getItemId() == R.id.sort_filter) {
            toggleSortFilter();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected int getContentViewId() {
        return R.layout.route_list_and_map;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(savedInstanceState);
    }

    protected void init(Bundle savedInstanceState) {
        // Order matters: the osmdroid paths are set before the layout is inflated, initView must
        // find the views before restoreState drives the switchers, and the listeners are attached
        // once the first state is in place.
        initTileCache();
        setContentView(getContentViewId());
        initView();
        restoreState(savedInstanceState);
        initServices();
        initListeners();
        initRouteFilterListeners();
        initTestmodeListener();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        Toolbar toolbar = findViewById(R.id.titleBar);
        // The toolbar is optional; it becomes the action bar only if the layout has one and no
        // action bar is set yet.
        if (toolbar != null && getSupportActionBar() == null) {
            setSupportActionBar(toolbar);
        }
    }

    protected void initServices() {
        // make sure the route-service is created
        RouteService routeService = jimboApplication.getServicesRegistry().getOrCreateService("RouteService", RouteService.class);
    }

    protected void initTileCache() {
        // Map tiles are cached in a "tilecache" folder inside the app's private "osmdroid"
        // directory.
        File baseDir = getDir("osmdroid", Context.MODE_PRIVATE);
        Configuration.getInstance().setOsmdroidBasePath(baseDir);
        Configuration.getInstance().setOsmdroidTileCache(new File(baseDir, "tilecache"));
    }

    protected void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The saved ordinals index the enums again, so a saved 1 brings back Map or MyRoutes;
            // Bundle.getInt returns 0 for a missing key, which gives List or AllRoutes.
            int routeDisplayMode = savedInstanceState.getInt(SAVED_DISPLAY_SWITCHER_STATE);
            setRouteDisplayMode(RouteDisplayMode.values()[routeDisplayMode]);
            int downloadedMode = savedInstanceState.getInt(SAVED_DOWNLOADED_SWITCHER_STATE);
            setDownloadedState(RouteDownloadedState.values()[downloadedMode]);
            boolean preOpenMenu = savedInstanceState.getBoolean(SAVED_MENU_STATE);
            // The panel starts INVISIBLE in initView, so one toggle reopens it.
            if (preOpenMenu) {
                toggleSortFilter();
            }
        } else {
            // On a fresh start the list view and all routes are shown, which also switches
            // installed-only filtering off.
            setRouteDisplayMode(RouteDisplayMode.List);
            setDownloadedState(RouteDownloadedState.AllRoutes);
        }
    }

    protected void initTestmodeListener() {
        addListener("TEST_MODE", new TestModeListener(this));
    }

    protected void initListeners() {
        addListener("routes.routes", new RoutesListener(this));
        addListener("routes.filter", new RouteFilterListener(this));
        addListener("routes.filter.amounts", new RoleThemeAmountsListener(this));
    }

    /**
     * The panel listeners are kept in fields so removeFilterListeners can detach the same
     * instances in onDestroy.
     */
    protected void initRouteFilterListeners() {
        routeFilterListener = new PanelRouteFilterListener(this);
        roleThemeListener = new RoleThemeListener(this);
        if (routesSortFilter != null) {
            routesSortFilter.addRouteFilterListener(routeFilterListener);
            routesSortFilter.addFilterListener(roleThemeListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume starts location tracking with a new listener; every fix is written into the
        // filter's location.
        LocationTrackingService locationService = jimboApplication.getServicesRegistry().getOrCreateService("LocationTrackingService", LocationTrackingService.class);
        locationService.startRetrievingLocation(new LocationListener(this));
    }

    protected void saveInstanceState(Bundle outState) {
        outState.putInt(SAVED_DISPLAY_SWITCHER_STATE, listMapSwitcher.getState());
        outState.putInt(SAVED_DOWNLOADED_SWITCHER_STATE, downloadedSwitcher.getState());
        // The panel counts as open only when it is VISIBLE. initView and toggleSortFilter use
        // INVISIBLE, never GONE, for the closed state. A layout without the panel saves it closed.
        outState.putBoolean(SAVED_MENU_STATE, routesSortFilter != null && routesSortFilter.getVisibility() == View.VISIBLE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        saveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    protected void notifyRoutesChanged(List<Route> routes) {
        // A null list is ignored; otherwise the list and the map get the same routes and
        // blackboard.
        if (routes != null) {
            listView.setRoutes(routes, jimboApplication.getBlackboard());
            mapView.setRoutes(routes, jimboApplication.getBlackboard());
        }
    }

    protected void initView() {
        // The activity listens for route taps on both the map and the list, and for state changes
        // on both switchers; map markers come from RouteIconFactoryImpl with the map marker
        // background.
        mapView = findViewById(R.id.routesMap);
        mapView.addRouteSelectedListener(this);
        mapView.setMarkerFactory(new RouteIconFactoryImpl(this, null, null, R.drawable.ic_map_marker_background));
        listView = findViewById(R.id.routesList);
        listView.addRouteSelectedListener(this);
        listMapSwitcher = findViewById(R.id.stateSwitcher);
        listMapSwitcher.addStateListener(this);
        downloadedSwitcher = findViewById(R.id.downloadedSwitcher);
        downloadedSwitcher.addStateListener(this);
        routesSortFilter = findViewById(R.id.routesSortFilter);
        if (routesSortFilter != null) {
            routesSortFilter.setVisibility(View.INVISIBLE);
        }
    }

    protected void toggleSortFilter() {
        // The panel is optional in the layout; without it the menu item does nothing.
        if (routesSortFilter == null) {
            return;
        }
        boolean visible = routesSortFilter.getVisibility() == View.VISIBLE;
        // The panel is given the current filter from the blackboard before its visibility flips.
        routesSortFilter.setRouteFilter(getRouteFilter());
        routesSortFilter.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // Listeners are detached before the base class tears down the activity.
        removeListeners();
        removeFilterListeners();
        super.onDestroy();
    }

    protected void removeListeners() {
        listMapSwitcher.removeListener(this);
        mapView.removeRouteSelectedListener(this);
        listView.removeRouteSelectedListener(this);
    }

    protected void removeFilterListeners() {
        if (routesSortFilter != null) {
            routesSortFilter.removeRouteFilterListener(routeFilterListener);
            routesSortFilter.removeFilterListener(roleThemeListener);
        }
    }

    @Override
    public void onStateChanged(View stateSwitcher, int newState) {
        // newState is used as an ordinal; any switcher other than listMapSwitcher is handled as
        // the downloaded switcher.
        synchronized (this) {
            userChange = true;
            if (stateSwitcher == listMapSwitcher) {
                setRouteDisplayMode(RouteDisplayMode.values()[newState]);
            } else {
                setDownloadedState(RouteDownloadedState.values()[newState]);
            }
            userChange = false;
        }
    }

    @Override
    public void onRouteSelected(Route route) {
        // Planned routes go to the activity mapped to "onPlannedRouteSelected", the others to
        // "onRouteSelected". The route id is sent both as an intent extra and as a blackboard
        // variable under the same key.
        Intent intent = jimboApplication.getIntentForActivity("onRouteSelected");
        if (route.isPlanned()) {
            intent = jimboApplication.getIntentForActivity("onPlannedRouteSelected");
        }
        intent.putExtra("nl.solleria.jimbo.route.id", route.getId());
        jimboApplication.getBlackboard().putVariable("nl.solleria.jimbo.route.id", route.getId());
        startActivity(intent);
    }

    public void offlinePackageManagement(View view) {
        // Opens whatever activity the application maps to "onOfflinePagesManagement".
        Intent intent = jimboApplication.getIntentForActivity("onOfflinePagesManagement");
        startActivity(intent);
    }

    /**
     * Holds the activity weakly so the tracking service does not keep it alive; after collection
     * each fix is dropped. A fix is turned into the app's own Location from latitude and longitude
     * and stored in the filter.
     */
    static class LocationListener extends LocationTrackingService.LocationListener {
        private WeakReference<RouteListAndMapActivity> activity;

        LocationListener(RouteListAndMapActivity activity){
            this.activity = new WeakReference<RouteListAndMapActivity>(activity);
        }

        @Override
        public void onWorldLocationChange(Location location) {
            if (activity.get() == null) {
                return;
            }
            RouteFilter routeFilter = activity.get().getRouteFilter();
            routeFilter.setLocation(new nl.solleria.jimbo.objects.Location(location.getLatitude(), location.getLongitude()));
            activity.get().setRouteFilter(routeFilter);
        }
    }

    /**
     * A role or theme picked in the panel is toggled in the shared filter, which is then written
     * back.
     */
    static class RoleThemeListener implements BaseFilter.RoleThemeListener {
        private WeakReference<RouteListAndMapActivity> activity;

        RoleThemeListener(RouteListAndMapActivity activity) {
            this.activity =  new WeakReference<RouteListAndMapActivity>(activity);
        }

        @Override
        public void onRoleThemeSelected(View view, RoleThemeAmounts.RoleThemeAmount value) {
            if (activity.get() == null) {
                return;
            }
            RouteFilter routeFilter = activity.get().getRouteFilter();
            routeFilter.toggle(value);
            activity.get().setRouteFilter(routeFilter);
        }
    }

    static class PanelRouteFilterListener implements RoutesSortFilter.RouteFilterListener {
        private WeakReference<RouteListAndMapActivity> activity;

        PanelRouteFilterListener(RouteListAndMapActivity activity) {
            this.activity = new WeakReference<RouteListAndMapActivity>(activity);
        }

        @Override
        public void onRouteFilterChanged(View view, RouteFilter routeFilter) {
            if (activity.get() == null) {
                return;
            }
            // Sorting by location is refused with a dialog while the filter has no location yet;
            // the filter is then not stored.
            if (routeFilter.getSortOrder() == RouteFilter.SortOrder.Location && routeFilter.getLocation() == null) {
                DialogHelper.inform(activity.get(), activity.get().getResources().getString(R.string.location_not_determined));
            } else {
                activity.get().setRouteFilter(routeFilter);
                // An accepted filter is stored and its sort order name is kept in the "sort"
                // preference; apply writes it in the background.
                SharedPreferences mainPreferences = activity.get().jimboApplication.getSharedPreferences();
                SharedPreferences.Editor editor = mainPreferences.edit();
                editor.putString("sort", routeFilter.getSortOrder().name());
                editor.apply();
            }
        }
    }

    static class RoleThemeAmountsListener implements Blackboard.AppStateListener<RoleThemeAmounts> {
        private WeakReference<RouteListAndMapActivity> activity;

        RoleThemeAmountsListener(RouteListAndMapActivity activity) {
            this.activity =  new WeakReference<RouteListAndMapActivity>(activity);
        }

        @Override
        public void onStateChanged(String key, RoleThemeAmounts value) {
            // Only a layout with the sort/filter panel shows the amounts.
            if (activity.get() != null && activity.get().routesSortFilter != null) {
                activity.get().routesSortFilter.setRoleThemeAmounts(value);
            }
        }
    }

    public static class RouteFilterListener implements Blackboard.AppStateListener<RouteFilter> {
        private WeakReference<RouteListAndMapActivity> activity;

        public RouteFilterListener(RouteListAndMapActivity activity) {
            this.activity =  new WeakReference<RouteListAndMapActivity>(activity);
        }

        @Override
        public void onStateChanged(String key, RouteFilter value) {
            // Keeps the panel showing the filter that is now in the blackboard.
            if (activity.get() != null && activity.get().routesSortFilter != null) {
                activity.get().routesSortFilter.setRouteFilter(value);
            }
        }
    }

    static class RoutesListener implements Blackboard.AppStateListener<List<Route>> {
        private WeakReference<RouteListAndMapActivity> activity;

        RoutesListener(RouteListAndMapActivity activity) {
            this.activity =  new WeakReference<RouteListAndMapActivity>(activity);
        }

        @Override
        public void onStateChanged(String key, List<Route> value) {
            // Forwards each new "routes.routes" list to both views.
            if (activity.get() != null) {
                activity.get().notifyRoutesChanged(value);
            }
        }
    }

    static class TestModeListener implements Blackboard.AppStateListener<Boolean> {
        private WeakReference<RouteListAndMapActivity> activity;
        TestModeListener(RouteListAndMapActivity activity){
            this.activity = new WeakReference<RouteListAndMapActivity>(activity);
        }

        @Override
        public void onStateChanged(String variableId, Boolean state) {
            if (activity.get() == null) {
                return;
            }
            View label = activity.get().findViewById(R.id.testMode);
            if (label != null) {
                // The flag is read again from the blackboard instead of using the state argument;
                // INVISIBLE hides the label but keeps its space.
                Boolean testMode = ((JimboApplication) activity.get().getApplication()).getBlackboard().getVariable("TEST_MODE");
                label.setVisibility(testMode ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * The order of constants is the switcher state index and the saved bundle value, so reordering
     * them changes what both mean.
     */
    public enum RouteDisplayMode {
        List,
        Map
    }

    /**
     * Same ordinal rule as RouteDisplayMode: AllRoutes is 0, MyRoutes is 1.
     */
    public enum RouteDownloadedState {
        AllRoutes,
        MyRoutes
    }
}

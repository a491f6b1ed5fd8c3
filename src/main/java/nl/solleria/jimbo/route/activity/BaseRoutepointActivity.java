/*
 * Base for screens that show one route and its routepoints, filled in asynchronously through the
 * blackboard. init reads the route and routepoint ids, registers listeners for routepoints, route
 * details and themes, and only then starts loading the route details. Each listener stores its
 * value and calls update, which subclasses override to redraw. An optional filter view edits the
 * shared routepoint filter. Selecting a routepoint opens the matching activity and passes the ids
 * both as intent extras and on the blackboard.
 */
package nl.solleria.jimbo.route.activity;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import java.util.List;

import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.general.categorisation.Categorisation;
import nl.solleria.jimbo.route.ActivityConstants;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.RoleThemeAmounts;
import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.route.model.Routepoint;
import nl.solleria.jimbo.route.model.SpotRoutepoint;
import nl.solleria.jimbo.route.services.RoutepointFilter;
import nl.solleria.jimbo.route.view.RoutepointFilterView;

public abstract class BaseRoutepointActivity extends BaseRouteActivity {
    protected static String TAG = "baseRoutepointActivity";

    protected String routeId;
    protected String routepointId;
    protected String routepointClass;

    protected Route route;
    protected Categorisation routeThemes;
    protected List<Routepoint> routepoints;

    protected RoutepointFilterView routepointFilterView;

    protected void init() {
        // Ids come first because loading uses routeId, and the listeners are added before the
        // request starts.
        retrieveIds();
        initListeners();
        getRouteService().startRetrievingRouteDetails(routeId);
    }

    protected void initListeners() {
        addListener("routes.routepoints", (Blackboard.AppStateListener<List>) (key, routepoints) -> {
            this.routepoints = routepoints;
            update();
        });
        addListener("routes.route.details", (Blackboard.AppStateListener<Route>) (key, route) -> {
            this.route = route;
            update();
        });
        addListener("routes.themes", (Blackboard.AppStateListener<Categorisation>) (key, categorisation) -> {
            this.routeThemes = categorisation;
            update();
        });
    }

    /**
     * Called after each of the three values arrives, in any order, so overrides must handle fields
     * that are still null.
     */
    protected void update() { }

    protected void initFilter() {
        try {
            routepointFilterView = findViewById(R.id.routepointsFilter);
            if (routepointFilterView != null) {
                // Toggles the tapped amount in the shared filter and stores it back, which
                // triggers the filter listener below to refresh the view.
                routepointFilterView.addFilterListener((o, amount) -> {
                    RoutepointFilter filter = getRoutepointFilter();
                    filter.toggle(amount);
                    setRoutepointFilter(filter);
                });

                routepointFilterView.setVisibility(View.GONE);

                addListener("routes.routepoints.filter", (Blackboard.AppStateListener<RoutepointFilter>) (key, filter) -> {
                    routepointFilterView.setRoutepointFilter(filter);
                });
                addListener("routes.routepoints.amounts",
                        (Blackboard.AppStateListener<RoleThemeAmounts>) (key, amounts) -> {
                            routepointFilterView.setRoleThemeAmounts(amounts);
                        });
            }
        } catch (NoSuchFieldError e) {
            ;
        }
    }

    public void toggleFilter(View view) {
        // Works only once PackageUtils reports the route as installed. Before showing the view, it
        // reloads the current filter into it and brings it to the front so it covers other views.
        if (routepointFilterView != null && nl.solleria.jimbo.objects.Package.PackageUtils.isInstalled(route)) {
            boolean isVisible = routepointFilterView.getVisibility() == View.VISIBLE;
            routepointFilterView.setRoutepointFilter(getRoutepointFilter());

            routepointFilterView.bringToFront();
            routepointFilterView.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        }
    }

    protected void retrieveIds() {
        routeId = getIntent().getStringExtra(ActivityConstants.SELECTED_ROUTE_ID);
        routepointId = getIntent().getStringExtra(ActivityConstants.SELECTED_ROUTEPOINT_ID);

        // Intent extras take priority; the blackboard holds the ids last stored by
        // onRoutepointSelected, and these are used when the activity starts without extras.
        if (routeId == null) {
            Log.d(TAG, "routeId is null, retrieving from blackboard");
            routeId = jimboApplication.getBlackboard().getVariable(ActivityConstants.SELECTED_ROUTE_ID);
        }

        if (routepointId == null) {
            Log.d(TAG, "routepointId/class is null, retrieving from blackboard");
            routepointId = jimboApplication.getBlackboard().getVariable(ActivityConstants.SELECTED_ROUTEPOINT_ID);
        }
    }

    public  void onRoutepointSelected(Routepoint routepoint) {
        Intent intent;
        // A SpotRoutepoint selection goes to the activity registered for
        // "onSpotRoutepointSelected" and all others to "onRoutepointSelected"; the combined id
        // identifies the point in both cases.
        if (routepoint instanceof SpotRoutepoint) {
            intent = jimboApplication.getIntentForActivity("onSpotRoutepointSelected");

        }
        else {
            intent = jimboApplication.getIntentForActivity("onRoutepointSelected");
        }

        intent.putExtra(ActivityConstants.SELECTED_ROUTE_ID, routeId);
        intent.putExtra(ActivityConstants.SELECTED_ROUTEPOINT_ID, routepoint.getCombinedId());
        jimboApplication.getBlackboard().putVariable(ActivityConstants.SELECTED_ROUTE_ID, routeId);
        jimboApplication.getBlackboard().putVariable(ActivityConstants.SELECTED_ROUTEPOINT_ID, routepoint.getCombinedId());
        startActivity(intent);
    }
}

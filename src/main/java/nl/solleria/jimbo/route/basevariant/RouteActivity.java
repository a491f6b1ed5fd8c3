/*
 * Specialises the route screen with the base_route layout and two blackboard listeners. Non-null
 * route point lists update the screen. Route details set the route, update the screen and put the
 * route into the route point filter, and for an installed route they start fetching its route
 * points.
 */
package nl.solleria.jimbo.route.basevariant;

import java.util.List;

import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.activity.RouteActivity2;
import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.route.model.Routepoint;
import nl.solleria.jimbo.route.services.RoutepointFilter;

public class RouteActivity extends RouteActivity2 {

    @Override
    protected int getContentViewId() {
        return R.layout.base_route;
    }


    @Override
    protected void initListeners() {
        addListener("routes.routepoints", new Blackboard.AppStateListener<List<Routepoint>>() {
            @Override
            public void onStateChanged(String key, List<Routepoint> value) {
                if (value != null) {
                    // A null list is ignored, so the previous route points stay in place.
                    routepoints = value;
                    update();
                }
            }
        });

        addListener("routes.route.details", new Blackboard.AppStateListener<Route>() {
            @Override
            public void onStateChanged(String key, Route value) {
                route = value;
                update();
                RoutepointFilter filter = getRoutepointFilter();
                filter.setRoute(value);
                setRoutepointFilter(filter);
                if (nl.solleria.jimbo.objects.Package.PackageUtils.isInstalled(value)) {
                    getRoutepointService().startRetrievingRoutepoints(value);
                }
            }
        });
    }

    @Override
    protected boolean doNoUpdate() {
        // True until the map view, the route and the route points are all present.
        return (mapView == null || route == null || routepoints == null);
    }
}

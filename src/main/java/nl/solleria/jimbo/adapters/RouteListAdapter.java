/*
 * Lists routes in base_route_item rows through BaseListAdapter2, which creates one binder for each
 * row view it inflates. The anonymous RouteListBindFactory supplies a plain RouteViewHelper as
 * that binder, sharing the adapter's context and blackboard.
 */
package nl.solleria.jimbo.adapters;

import android.content.Context;
import android.view.View;

import java.util.List;

import nl.solleria.jimbo.BaseListAdapter2;
import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.basevariant.RouteListBindFactory;
import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.route.view.overlay.RouteViewHelper;

/**
 * Rows of routes: name, length, start, thumbnail and download state, bound by a RouteViewHelper
 * each.
 */
public class RouteListAdapter extends BaseListAdapter2<Route> {

    public RouteListAdapter(Context context, List<Route> routes, Blackboard blackboard) {
        super(context, R.layout.base_route_item, routes, new RouteListBindFactory() {
            // Called once per newly inflated row view, so each row keeps its own helper while rows
            // are recycled.
            @Override
            protected RouteViewHelper createRouteViewHelper(Context context, View view, Blackboard blackboard) {
                return new RouteViewHelper(context, view, blackboard);
            }
        }, blackboard);
    }
}

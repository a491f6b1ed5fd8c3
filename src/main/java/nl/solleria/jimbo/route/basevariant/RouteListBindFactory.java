/*
 * Supplies list-row binders for routes: each row view gets one RouteViewHelper, made once when the
 * binder is created and reused for every route bound to that row.
 */
package nl.solleria.jimbo.route.basevariant;

import android.content.Context;
import android.view.View;

import nl.solleria.jimbo.BaseListAdapter2;
import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.route.model.Route;

/**
 * Binds route rows with a RouteViewHelper each: this variant's, unless createRouteViewHelper is
 * overridden.
 */
public class RouteListBindFactory implements BaseListAdapter2.BindFactory<Route> {

    @Override
    public BaseListAdapter2.Binder<Route> createBinder(Context context, View view, Blackboard blackboard) {
        // The helper is built once per row view, so it has to handle a new route arriving in
        // setRoute each time the row is recycled.
        final nl.solleria.jimbo.route.view.overlay.RouteViewHelper routeViewHelper = createRouteViewHelper(context, view, blackboard);
        return new BaseListAdapter2.Binder<Route>() {
            @Override
            public void bind(Route route) {
                routeViewHelper.setRoute(route);
            }

            @Override
            public void destroy() {
                // The helper is released when the adapter destroys the row's binder.
                routeViewHelper.destroy();
            }
        };
    }

    /**
     * Subclasses override this to give rows a different helper; the binder above works with any
     * subclass of the overlay helper.
     */
    protected nl.solleria.jimbo.route.view.overlay.RouteViewHelper createRouteViewHelper(Context context, View view, Blackboard blackboard) {
        return new RouteViewHelper(context, view, blackboard);
    }
}

/*
 * Contract for views that edit a RouteFilter and its length brackets.
 */
package nl.solleria.jimbo.route.view;

import android.view.View;

import java.util.List;

import nl.solleria.jimbo.route.services.RouteFilter;

public interface RoutesSortFilter extends BaseFilter {

    void addRouteFilterListener(RouteFilterListener listener);
    void removeRouteFilterListener(RouteFilterListener listener);
    void setRouteFilter(RouteFilter aSortFilter);
    void setLengthBrackets(List<RouteFilter.LengthBracket> aLengthBrackets);

    interface RouteFilterListener {
        /**
         * Passes the view that changed, so one listener shared by several views can tell them
         * apart.
         */
        void onRouteFilterChanged(View filterView, RouteFilter aRouteFilter);
    }
}

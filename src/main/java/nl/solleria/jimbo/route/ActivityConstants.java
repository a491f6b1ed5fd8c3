/*
 * Keys shared by route activities, used both as intent extra names and as blackboard variable
 * names for the selected route and routepoint.
 */
package nl.solleria.jimbo.route;

import android.support.annotation.NonNull;

public class ActivityConstants {
    @NonNull public static final String SELECTED_ROUTE_ID = "nl.solleria.jimbo.route.id";
    @NonNull public static final String SELECTED_ROUTEPOINT_ID = "nl.solleria.jimbo.route.point.id";
    @NonNull public static final String POSTCARD_TITLE = "nl.solleria.jimbo.route.postcard.title";
}

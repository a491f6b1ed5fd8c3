package nl.solleria.jimbo.route.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.route.model.Routepoint;
import nl.solleria.jimbo.route.model.StartLocation;

/**
 * Factory used to create {@link Bitmap} and {@link Drawable} representations of routes and route points.
 */
public interface RouteIconFactory {

    /**
     * The required icon for a route
     * @param route to the route
     * @return the bitmap icon for the route
     */
    Bitmap getIconForRoute(Route route);

    /**
     * The required drawable icon for a route
     * @param route the route
     * @return the drawable icon for the route
     */
    Drawable getDrawableIconForRoute(Route route);

    /**
     * The icon for the user location.
     * @return the bitmap of an image representing the user location
     */
    Bitmap getIconForUserLocation();

    /**
     * The icon of a start location of a route.
     * @param startLocation the Route start location of which the icon should be retrieved
     * @return icon corresponding to the startLocation
     */
    Bitmap getIconForStartLocation(StartLocation startLocation);

    /**
     * The icon of a start location of a route.
     * @param startLocation the Route start location of which the icon should be retrieved
     * @return icon corresponding to the startLocation
     */
    Drawable getDrawableIconForStartingPoint(StartLocation startLocation);

    /**
     * The icon for a route point.
     * @param routepoint the Route Point for which an icon should be generated
     * @return the Bitmap icon representing the route point
     */
    Bitmap getIconForRoutepoint(Routepoint routepoint);

    /**
     * The icon for a route point.
     * @param routepoint the Route Point for which an icon should be generated
     * @return the Drawable icon representing the route point
     */
    Drawable getDrawableIconForRoutepoint(Routepoint routepoint);

    /**
     * Prepare an icon that can be used on the map, receives an icon to display in a callback
     * @param routepoint the Route Point for which an icon should be generated
     * @param callback the callback to execute when ready
     */
    void getMapIconForRoutepoint(Routepoint routepoint, Callback<Bitmap> callback);

    /**
     * @return the bitmap used as a representation of a cluster of routepoints on the map
     */
    Bitmap getBitmapForCluster();

    /**
     * @param key the key of the drawable
     * @return the drawable for the given key
     */
    Drawable getDrawableIcon(String key);

    /**
     * The full icon for a route point.
     * @param routepoint the route point that is represented
     * @return Bitmap representing the item
     */
    Bitmap getFullIconForRoutepoint(Routepoint routepoint);
}

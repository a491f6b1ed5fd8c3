/*
 * Stand-in for the Mapbox Maps SDK's MapboxConfigurationException: what a MapView throws when it is
 * created before Mapbox.getInstance.
 */
package com.mapbox.mapboxsdk.exceptions;

public class MapboxConfigurationException extends RuntimeException {

    public MapboxConfigurationException() {
        super("Using MapView requires calling Mapbox.getInstance(Context context, String accessToken) before inflating or creating the view.");
    }
}

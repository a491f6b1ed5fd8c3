/*
 * Stand-in for the Mapbox Maps SDK's location render modes (the SDK is a GL renderer that cannot run
 * here).
 */
package com.mapbox.mapboxsdk.location.modes;

public final class RenderMode {
    /** The user's location with the compass bearing. */
    public static final int COMPASS = 1;
}

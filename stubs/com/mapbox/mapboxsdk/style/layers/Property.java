/*
 * Stand-in for the Mapbox Maps SDK's layer property constants (the SDK is a GL renderer that cannot run
 * here); the values are the style specification's.
 */
package com.mapbox.mapboxsdk.style.layers;

public final class Property {
    public static final String LINE_CAP_ROUND = "round";
    public static final String LINE_CAP_SQUARE = "square";
    public static final String LINE_JOIN_ROUND = "round";
}

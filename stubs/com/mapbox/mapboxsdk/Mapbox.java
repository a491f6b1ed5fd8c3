/*
 * Stand-in for the Mapbox Maps SDK's entry point (the SDK is a GL renderer whose native library cannot
 * load here): keeps the one instance with the access token it was given, which a MapView needs.
 */
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {

    private static Mapbox instance;

    protected final Context context;
    protected String accessToken;

    private Mapbox(Context context, String accessToken) {
        this.context = context;
        this.accessToken = accessToken;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null) {
            instance = new Mapbox(context.getApplicationContext(), accessToken);
        }
        instance.accessToken = accessToken;
        return instance;
    }

    public static synchronized boolean hasInstance() {
        return instance != null;
    }
}

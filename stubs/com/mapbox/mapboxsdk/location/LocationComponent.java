/*
 * Stand-in for the Mapbox Maps SDK's LocationComponent (the SDK is a GL renderer that cannot run here).
 * It draws nothing; once activated it keeps the last location that its location engine reports or that
 * is forced on it, and it keeps whether it is enabled and its render mode.
 */
package com.mapbox.mapboxsdk.location;

import android.content.Context;
import android.location.Location;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineListener;

public final class LocationComponent {

    protected LocationEngine locationEngine;
    protected boolean activated;
    protected boolean enabled;
    protected int renderMode;
    protected Location lastKnownLocation;

    protected final LocationEngineListener engineListener = new LocationEngineListener() {
        @Override
        public void onConnected() {
        }

        @Override
        public void onLocationChanged(Location location) {
            forceLocationUpdate(location);
        }
    };

    public void activateLocationComponent(Context context) {
        activated = true;
        if (locationEngine != null && locationEngine.getLastLocation() != null) {
            forceLocationUpdate(locationEngine.getLastLocation());
        }
    }

    public void setLocationEngine(LocationEngine engine) {
        if (locationEngine != null) {
            locationEngine.removeLocationEngineListener(engineListener);
        }
        locationEngine = engine;
        if (engine != null) {
            engine.addLocationEngineListener(engineListener);
        }
    }

    public LocationEngine getLocationEngine() {
        return locationEngine;
    }

    public void setLocationComponentEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isLocationComponentEnabled() {
        return enabled;
    }

    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    public int getRenderMode() {
        return renderMode;
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void forceLocationUpdate(Location location) {
        if (activated && location != null) {
            lastKnownLocation = location;
        }
    }

    public Location getLastKnownLocation() {
        return lastKnownLocation;
    }
}

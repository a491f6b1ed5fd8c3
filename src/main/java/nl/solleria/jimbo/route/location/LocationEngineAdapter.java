package nl.solleria.jimbo.route.location;

import android.location.Location;
import android.support.annotation.Nullable;
import android.util.Log;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineListener;

/**
 * This class is an adaptor for the mapbox location engine.
 * Location changes are provided to this location adaptor from outside.
 */
public class LocationEngineAdapter extends LocationEngine {

    /**
     * Set by requestLocationUpdates and cleared by removeLocationUpdates. Locations passed in
     * while this is false are dropped.
     */
    protected boolean started = false;
    /**
     * The last fix passed in, started or not.
     */
    protected Location lastLocation;
     @Override
    public void activate() {

    }

    @Override
    public void deactivate() {

    }

    /**
     * There is no location source of its own: it never reports connected, and getLastLocation
     * returns the last fix passed in.
     */
    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public void requestLocationUpdates() {
        started = true;
        Log.d("LOCATION_ENGINE_ADAPTER", "start location updates");
    }

    @Override
    public void removeLocationUpdates() {
        started = false;
        Log.d("LOCATION_ENGINE_ADAPTER", "removed location updates");
    }

    @Override
    public Type obtainType() {
        return Type.ANDROID;
    }

    @Nullable
    @Override
    public Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Called from outside with each new fix. The fix is forwarded to every registered listener
     * only while started.
     */
    public void onLocationChanged(Location location) {
        lastLocation = location;
        if (started) {
            for (LocationEngineListener listener : locationListeners) {
                Log.d("LOCATION_ENGINE_ADAPTER", "update location");

                listener.onLocationChanged(location);
            }
        }
    }
}

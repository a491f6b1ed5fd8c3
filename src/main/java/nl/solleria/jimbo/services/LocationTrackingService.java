package nl.solleria.jimbo.services;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.solleria.jimbo.application.JimboApplication;

/**
 * This service retrieves and provides information about the current location
 * based on GPS and network data. It keeps counts
 * how often the start and stop methods have been called and will only
 * start/stop location updates if they change from 0<->1.<br/><br/>
 * It also keeps track of proximity alert points and notifies its listeners
 * when one of them is entered or exited.
 *
 */
public class LocationTrackingService implements Service, android.location.LocationListener {
    /**
     * Radius in meters, as compared against Location.distanceTo. The two-argument
     * SimpleProximityAlert constructor uses it.
     */
    public static final float DEFAULT_RADIUS = 10;
    public static final String LOCATION = "location.location";
    public static final String LATEST_ALERT = "location.latest.alert";
    /**
     * A candidate fix whose accuracy radius exceeds 65 m is rejected by isBetterLocation, except
     * when there is no current location at all.
     */
    public static final int MAX_ACCURACY_METERS = 65;
    protected static final String TAG = "LocationTrackingService";

    public abstract static class LocationListener {
        public void onWorldLocationChange(Location location) {
        }

        public void enteredProximityAlert(ProximityAlertPoint proximityAlertPoint) {
        }

        public void exitedProximityAlert(ProximityAlertPoint proximityAlertPoint) {
        }
    }

    /**
     * Minimum interval in milliseconds for requestLocationUpdates. A minimum distance of 0 lets
     * every movement through.
     */
    public static final long LOCATION_UPDATE_MIN_TIME = 500;
    public static final float LOCATION_UPDATE_MIN_DISTANCE = 0;
    /**
     * Window of 60 s used by isBetterLocation. A more accurate fix may be up to 60 s older than
     * the current one. A less accurate fix wins only when it is more than 60 s newer.
     */
    public static final long MAX_TIME_THRESHOLD = 60 * 1000;

    public static final String name = "LocationTrackingService";
    public static final String GPS_DISABLED = "location.gps_disabled";

    /**
     * Number of outstanding startLocationUpdates calls that subscribed. Updates are requested only
     * on 0 to 1 and removed only on 1 to 0.
     */
    protected int locationReferenceCounter = 0;
    protected boolean gpsProviderEnabled = true;
    protected boolean networkProviderEnabled = true;
    protected LocationManager locationManager;
    protected List<LocationListener> oneTimeListeners = new ArrayList<>(0);
    protected List<LocationListener> listeners = new ArrayList<>(1);
    protected Set<ProximityAlertPoint> proximityAlerts = new HashSet<>(0);
    /**
     * Alerts already entered. They are not entered again until removed or cleared.
     */
    protected Set<ProximityAlertPoint> visitedAlerts = new HashSet<>(0);
    /**
     * At most one alert is current. While one is set, no other alert can be entered.
     */
    protected ProximityAlertPoint currentAlert = null;
    protected Location location;
    protected JimboApplication application;

    @Override
    public void initialize(Application application) {
        // The application must be a JimboApplication, or this cast throws.
        this.application = (JimboApplication) application;
        locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);

        // The flag is only set here at initialization and is never reset by this class.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            this.application.getBlackboard().putVariable(GPS_DISABLED, true);
        }

        // Seeds the location from last known fixes, so callers can get a value before any update
        // arrives.
        getLocation();
    }

    public boolean gpsEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void destroy() {
        locationManager.removeUpdates(this);
    }

    public void addProximityAlert(ProximityAlertPoint proximityAlertPoint) {
        proximityAlerts.add(proximityAlertPoint);
    }

    public void removeProximityAlert(ProximityAlertPoint proximityAlertPoint) {
        // Clears the current alert without notifying listeners of an exit.
        if (currentAlert == proximityAlertPoint) {
            currentAlert = null;
        }
        visitedAlerts.remove(proximityAlertPoint);
        proximityAlerts.remove(proximityAlertPoint);
    }

    public void clearProximityAlerts() {
        proximityAlerts.clear();
        visitedAlerts.clear();
        currentAlert = null;
    }

    public void addListener(LocationListener listener) {
        listeners.add(listener);
    }

    public void removeListener(LocationListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners get an exit, but the alert stays in visitedAlerts, so it will not be entered
     * again. If no alert is current, listeners receive null.
     */
    public void dismissCurrentAlert() {
        alertExited(currentAlert);
    }

    public ProximityAlertPoint getCurrentAlert() {
        return currentAlert;
    }

    /**
     * This needs to be done when some part of the application wants location
     * updates more than just once. After they are done they should call stopLocationUpdates
     * for cleanup.
     */
    public void startLocationUpdates() {
        // Only the first caller connects. Later callers just add a reference. A call that
        // subscribes nothing is not counted, so updates stay inactive and the next call tries
        // again.
        if (locationReferenceCounter == 0) {
            Log.d(TAG, "Connecting to location service");
            if (!connectToLocationService()) {
                return;
            }
        }
        this.locationReferenceCounter += 1;
        Log.d(TAG, "Started location service, counter = " + this.locationReferenceCounter);
    }

    /**
     * This needs to be done after a startLocationUpdates once the location
     * won't be needed anymore.
     */
    public void stopLocationUpdates() {
        // Only the last outstanding caller disconnects. Each call must pair with a
        // startLocationUpdates; one paired with an uncounted start finds the counter at 0.
        if (locationReferenceCounter == 1) {
            Log.d(TAG, "Disconnecting from location service");
            try {
                locationManager.removeUpdates(this);
            } catch (SecurityException ignored) {
            }
        }
        if (locationReferenceCounter > 0) {
            this.locationReferenceCounter -= 1;
        }
        Log.d(TAG, "Stopped location service, counter = " + this.locationReferenceCounter);
    }

    /**
     * This can be called as a single shot. It will turn on location updates
     * for the duration it takes to retrieve the location and disconnect when
     * the location has been retrieved
     */
    public void startRetrievingLocation(LocationListener listener) {
        // A known location is delivered at once, on the calling thread, and the listener is not
        // kept.
        if (this.location != null) {
            listener.onWorldLocationChange(this.location);
        } else {
            // All pending one-time listeners share a single reference, which onLocationChanged
            // releases after serving them. Without a subscription the listener is not kept, and
            // the next call tries again.
            if (oneTimeListeners.size() == 0) {
                startLocationUpdates();
            }
            if (locationUpdatesActive()) {
                oneTimeListeners.add(listener);
            }
        }
    }

    /**
     * Withdraws a single shot that has not been served yet, for a caller that goes away before
     * the location is known; the last one withdrawn releases the shared reference.
     */
    public void stopRetrievingLocation(LocationListener listener) {
        if (oneTimeListeners.remove(listener) && oneTimeListeners.size() == 0) {
            stopLocationUpdates();
        }
    }

    public boolean locationUpdatesActive() {
        return locationReferenceCounter > 0;
    }

    /**
     * The starting location of the tracking servis is not guaranteed.
     * You should try to get the location from the location service until that is
     * set. Especially when the GPS is not on yet, it may lag behind considerably.
     *
     * @return the Location found so far
     */
    public Location getLocation() {
        // Last known fixes are only consulted until a location exists. After that the stored fix
        // is returned, however old.
        if (this.location == null) {
            Log.d(TAG, "Location hasn't been determined yet. Trying last known location.");
            try {
                Location lastNetworkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                Location lastPassiveLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                Location lastGPSLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                // While location is still null, a candidate is accepted outright, even a null one
                // or one above MAX_ACCURACY_METERS. After that, a later provider replaces an
                // earlier fix only if isBetterLocation prefers it. Providers are tried in the
                // order passive, network, GPS.
                if (isBetterLocation(location, lastPassiveLocation)) {
                    Log.d(TAG, "Using passive location: " + lastPassiveLocation);
                    location = lastPassiveLocation;
                }
                if (isBetterLocation(location, lastNetworkLocation)) {
                    Log.d(TAG, "Using network location: " + lastNetworkLocation);
                    location = lastNetworkLocation;
                }
                if (isBetterLocation(location, lastGPSLocation)) {
                    Log.d(TAG, "Using GPS location: " + lastGPSLocation);
                    location = lastGPSLocation;
                }
            } catch (SecurityException ignored) {
            }
        }
        return location;
    }

    private boolean connectToLocationService() {
        // Only enabled providers are listed, and only GPS and network are subscribed. If neither
        // is enabled, or the location permission is missing, nothing is subscribed and false is
        // returned.
        boolean subscribed = false;
        List<String> allProviders = locationManager.getProviders(true);
        for (String provider : allProviders) {
            if (LocationManager.GPS_PROVIDER.equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider)) {
                try {
                    locationManager.requestLocationUpdates(provider, LOCATION_UPDATE_MIN_TIME, LOCATION_UPDATE_MIN_DISTANCE, this);
                    subscribed = true;
                } catch (SecurityException ignored) {
                }
            }
        }
        return subscribed;
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        // Fixes that are not better are dropped before the blackboard or any listener sees them.
        if (!isBetterLocation(location, newLocation)) {
            return;
        }
        this.location = newLocation;
        Log.v(TAG, "New location received: " + location);
        application.getBlackboard().putVariable(LOCATION, location);

        // While one-time listeners wait, regular listeners and proximity checks are skipped for
        // this fix.
        if (oneTimeListeners.size() > 0) {
            for (LocationListener listener : oneTimeListeners) {
                listener.onWorldLocationChange(location);
            }
            oneTimeListeners.clear();
            // Releases the single reference taken in startRetrievingLocation.
            stopLocationUpdates();
        } else {
            for (LocationListener listener : listeners) {
                listener.onWorldLocationChange(newLocation);
            }
            // Picks the nearest eligible alert. An alert is eligible only when none is current, it
            // is within its radius, and it has not been visited. With alerts at 4 m and 8 m, the 4
            // m one wins.
            ProximityAlertPoint nextCurrentAlert = null;
            for (ProximityAlertPoint entry : proximityAlerts) {
                if (currentAlert == null && inProximityOf(entry) && !visitedAlerts.contains(entry)) {
                    if (nextCurrentAlert == null || location.distanceTo(entry.getTriggerLocation()) < location.distanceTo(nextCurrentAlert.getTriggerLocation())) {
                        nextCurrentAlert = entry;
                    }
                } else if (entry == currentAlert && this.outOfRangeOf(entry)) {
                    alertExited(entry);
                }
            }

            // At most one alert is entered per fix.
            if (nextCurrentAlert != null) {
                alertEntered(nextCurrentAlert);
            }
        }
    }

    protected void alertEntered(ProximityAlertPoint proximityAlertPoint) {
        // An alert equal to the blackboard's latest alert is never entered again, even after
        // clearProximityAlerts.
        if (!proximityAlertPoint.equals(application.getBlackboard().getVariable(LATEST_ALERT))) {
            Log.d(TAG, "Current alert: " + proximityAlertPoint);
            currentAlert = proximityAlertPoint;
            visitedAlerts.add(proximityAlertPoint);
            for (LocationListener listener : listeners) {
                listener.enteredProximityAlert(proximityAlertPoint);
            }
            application.getBlackboard().putVariable(LATEST_ALERT, proximityAlertPoint);
        }
    }

    protected void alertExited(ProximityAlertPoint proximityAlertPoint) {
        Log.d(TAG, "Alert no longer current: " + proximityAlertPoint);
        // The alert is cleared before listeners run, so getCurrentAlert already returns null
        // inside their callbacks.
        currentAlert = null;
        for (LocationListener listener : listeners) {
        listener.exitedProximityAlert(proximityAlertPoint);
        }
    }

    protected boolean inProximityOf(ProximityAlertPoint proximityAlertPoint) {
        // Goes through getLocation, which may consult last known fixes if no location has been set
        // yet.
        Location location = this.getLocation();
        return location != null && proximityAlertPoint != null && location.distanceTo(proximityAlertPoint.getTriggerLocation()) <= proximityAlertPoint.getRadius();
    }

    protected boolean outOfRangeOf(ProximityAlertPoint proximityAlertPoint) {
        Location location = this.getLocation();
        // With a radius of 10 m, entry happens at 10 m or less and exit only beyond 15 m.
        return location != null && proximityAlertPoint != null && location.distanceTo(proximityAlertPoint.getTriggerLocation()) > proximityAlertPoint.getRadius() * 1.5;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Determines whether one Location reading is better than the current Location fix
     *
     * @param location            The current Location fix
     * @param candidateNewLocation   The new Location that you want to evaluate
     * @return true if newLocation is better than currentBestLocation
     */
    protected boolean isBetterLocation(Location location, Location candidateNewLocation) {
        // With no current fix, any candidate wins, including null and inaccurate ones.
        if (location == null) {
            // A new location is always better than no location
            return true;
        }

        if (candidateNewLocation == null || candidateNewLocation.getAccuracy() > MAX_ACCURACY_METERS) {
            // We have no location or insanely inaccurate data to compare newLocation against
            Log.v(TAG, "Discarded inaccurate location data: " + candidateNewLocation);
            return false;
        }

        // Check whether the new location fix is newer or older (in milliseconds)
        long timeDelta = candidateNewLocation.getTime() - location.getTime();
        // From API 17, elapsed realtime nanoseconds are divided by 1,000,000 to get milliseconds.
        // This ignores wall clock changes. Older devices compare getTime values instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            timeDelta = (candidateNewLocation.getElapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000L;
        }
        // Equal timestamps count as newer.
        boolean isNewer = timeDelta >= 0;

        // Check whether the new location fix is more or less accurate
        boolean isMoreAccurate = candidateNewLocation.getAccuracy() <= location.getAccuracy();

        if (isMoreAccurate && isNewer) {
            // More accurate and not older
            return true;
        } else if (isMoreAccurate) {
            // More accurate but older
            if (timeDelta > -MAX_TIME_THRESHOLD) {
                return true;
            }
            Log.v(TAG, "Discarded more accurate but too old location data: " + candidateNewLocation);
        } else {
            // Less accurate
            if (timeDelta > MAX_TIME_THRESHOLD) {
                Log.v(TAG, "Old location data too old, using less accurate but newer location data: " + candidateNewLocation);
                return true;
            }
            Log.v(TAG, "Discarded newer but less accurate location data: " + candidateNewLocation);
        }

        return false;
    }

    public static class SimpleProximityAlert implements ProximityAlertPoint {
        /**
         * The provider name only labels this Location. Latitude and longitude come from the
         * trigger.
         */
        protected Location location = new Location(LocationManager.GPS_PROVIDER);
        protected Object object;
        protected float radius;

        public SimpleProximityAlert(nl.solleria.jimbo.objects.Location trigger, Object object) {
            this(trigger, object, DEFAULT_RADIUS);
        }

        public SimpleProximityAlert(nl.solleria.jimbo.objects.Location trigger, Object object, float radius) {
            this.location.setLatitude(trigger.getLat());
            this.location.setLongitude(trigger.getLng());
            this.object = object;
            this.radius = radius;
        }

        @Override
        public Location getTriggerLocation() {
            return location;
        }

        @Override
        public Object getObject() {
            return object;
        }

        @Override
        public float getRadius() {
            return radius;
        }

        @Override
        public String toString() {
            return "SimpleProximityAlert [" + getObject() + " (" + getRadius() + ")]";
        }

        @Override
        public boolean equals(Object o) {
            // Equality and hash use only the wrapped object. Two alerts for the same object with
            // different radii or positions are equal in the alert sets and in the latest alert
            // check. The object must not be null, or equals and hashCode throw.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SimpleProximityAlert that = (SimpleProximityAlert) o;

            return getObject().equals(that.getObject());
        }

        @Override
        public int hashCode() {
            return getObject().hashCode();
        }
    }

    public interface ProximityAlertPoint {
        android.location.Location getTriggerLocation();

        Object getObject();

        float getRadius();
    }

    @Override
    public String getName() {
        return name;
    }
}

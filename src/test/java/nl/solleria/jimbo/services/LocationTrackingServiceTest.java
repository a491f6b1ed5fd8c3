/*
 * Drives the registry's location tracking service through the location manager shadow, turning
 * providers on and off. With both providers off, neither a retrieval start nor an update start may
 * leave updates active. Once GPS is on, a retrieval start must activate updates. One simulated
 * location must then reach the listener, and updates must be inactive again afterwards. The
 * listener only collects what it hears, so the test can count deliveries.
 */
package nl.solleria.jimbo.services;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import nl.solleria.jimbo.application.JimboApplication;

import static nl.solleria.jimbo.RouteServerRule.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackingServiceTest {

    @Test
    public void updatesThatSubscribeNothingStayInactiveUntilAStartThatDoes() {
        // Robolectric's location manager takes subscriptions without the location permission, so
        // the run leaves the providers off instead, which subscribes nothing just the same.
        JimboApplication app = app();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        LocationTrackingService tracking = app.getServicesRegistry().getOrCreateService("LocationTrackingService", LocationTrackingService.class);
        List<Location> heard = new ArrayList<>();
        LocationTrackingService.LocationListener listener = new LocationTrackingService.LocationListener() {
            public void onWorldLocationChange(Location location) {
                heard.add(location);
            }
        };

        tracking.startRetrievingLocation(listener);
        // Nothing can be subscribed with both providers off, so updates must not be reported
        // active.
        assertFalse(tracking.locationUpdatesActive());
        // a walk opened with the providers off, and left
        tracking.startLocationUpdates();
        assertFalse(tracking.locationUpdatesActive());
        // Stopping after a start that subscribed nothing must leave the service ready for the next
        // start.
        tracking.stopLocationUpdates();

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Same listener as before; with GPS enabled this start has a provider to subscribe to.
        tracking.startRetrievingLocation(listener);
        assertTrue(tracking.locationUpdatesActive());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(53.1);
        fix.setLongitude(4.8);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // Both wall-clock and elapsed-realtime stamps are set to now, so the location is current
        // on either clock.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
        // The simulated location is delivered through the main looper, so it is idled before
        // counting.
        ShadowLooper.idleMainLooper();
        assertEquals(1, heard.size());
        // One delivered location completes the retrieval, after which updates must be off again.
        assertFalse(tracking.locationUpdatesActive());
    }
}

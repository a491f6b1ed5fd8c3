package nl.solleria.jimbo.application;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import org.piwik.sdk.Tracker;

import java.util.HashMap;
import java.util.Map;

import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.services.ServicesRegistry;
import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * The application: owns the blackboard, the services registry and the tracker, and maps the
 * navigation keys of the screens to their activities (resource array activities, "key|class").
 */
public class JimboApplication extends Application {

    protected static final String TAG = "jimbo_application";

    public static final String TEST_MODE = "TEST_MODE";

    protected Blackboard blackboard;
    protected ServicesRegistry servicesRegistry;
    protected Tracker tracker;
    protected Map<String, String> activities;

    @Override
    public void onCreate() {
        super.onCreate();
        blackboard = new Blackboard();
        // The services unbox TEST_MODE when they start, so it is there before any of them.
        blackboard.putVariable(TEST_MODE, getSharedPreferences().getBoolean(TEST_MODE, false));
        servicesRegistry = new ServicesRegistry(this);

        activities = new HashMap<>();
        for (String entry : getResources().getStringArray(R.array.activities)) {
            String[] keyAndClass = entry.split("\\|");
            activities.put(keyAndClass[0], keyAndClass[1]);
        }

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setFontAttrId(uk.co.chrisjenx.calligraphy.R.attr.fontPath).build());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel("routePointNotification",
                    getString(R.string.routepoint_notification_channel), NotificationManager.IMPORTANCE_HIGH));
        }
    }

    public Blackboard getBlackboard() {
        return blackboard;
    }

    public ServicesRegistry getServicesRegistry() {
        return servicesRegistry;
    }

    public SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    public boolean connectedToWifi() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = new Tracker(this, getString(R.string.tracker_url));
        }
        return tracker;
    }

    /**
     * With vector tiles (configuration USE_VECTOR_TILES) a route is walked on the vector map.
     */
    protected String getActivityClassName(String key) {
        return activities.get("onRouteGo".equals(key) && Route.useVectorTiles ? "onRouteGoVectorMap" : key);
    }

    /**
     * @return the activity class for the navigation key, or null when the key is unknown.
     */
    public Class getActivityClass(String key) {
        String className = getActivityClassName(key);
        if (className == null) {
            Log.e(TAG, "No activity for '" + key + "'");
            return null;
        }
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Activity class '" + className + "' not found", e);
            return null;
        }
    }

    /**
     * @return an intent that opens the activity of the navigation key, or null when the key is
     * unknown.
     */
    public Intent getIntentForActivity(String key) {
        // by class name, so the intent is made without loading the activity's class
        String className = getActivityClassName(key);
        return className == null ? null : new Intent().setClassName(this, className);
    }
}

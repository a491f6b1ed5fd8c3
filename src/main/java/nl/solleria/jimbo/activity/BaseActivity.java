package nl.solleria.jimbo.activity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.application.JimboApplication;
import nl.solleria.jimbo.util.ListenerPool;

/**
 * Activity that takes care of shared functionality so that other activities can be more to the point.
 * Following features are present:
 * <ul>
 *     <li>Listener handling to the application blackboard</li>
 *     <li>Logging at start to be able to easily find and diagnose problems</li>
 *     <li>Back buttons should be reference to back method</li>
 * </ul>
 */
public class BaseActivity extends AppCompatActivity {

    protected static final String TAG = "base_activity";

    protected JimboApplication jimboApplication;
    protected ListenerPool listenerPool;

    /**
     * The creation start timestamp, from which the first onResume logs the time taken.
     */
    protected long creationStartTime = 0;
    private boolean timingDone = false;

    /**
     * Takes care of initialising the application resources and listeners pool.
     *
     * @param savedInstanceState saved state information.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "Creating activity '" + this.getClass() + "'");

        // The start time is taken before super.onCreate so the logged time includes the
        // framework's setup.
        creationStartTime = System.currentTimeMillis();
        jimboApplication = (JimboApplication) getApplication();
        // The pool is built before super.onCreate so it already exists for any code that runs
        // during or after that call.
        listenerPool = new ListenerPool(jimboApplication.getBlackboard());
        super.onCreate(savedInstanceState);
    }

    /**
     * Take care of reactivating the listeners pool and logs the time it took to create the activity.
     */
    @Override
    protected void onResume() {
        // Only the first resume is timed; later resumes would measure time since creation, not
        // creation cost.
        if (!timingDone) {
            Log.d(TAG, "Done creating activity '" + this.getClass() + "'. Time taken: " + (System.currentTimeMillis() - creationStartTime) + "ms");
            timingDone = true;
        }
        // Listeners are active only between onResume and onPause, so a paused activity gets no
        // blackboard messages.
        listenerPool.setActive(true);
        super.onResume();
    }

    /**
     * Add a listener to the listener pool (and the application state blackboard).
     *
     * @param message the message to listener on.
     * @param listener the listener to add.
     */
    protected void addListener(String message, Blackboard.AppStateListener listener) {
        listenerPool.addListener(message, listener);
    }

    /**
     * Take care of pausing (deactivate listeners).
     */
    @Override
    protected void onPause() {
        super.onPause();
        listenerPool.setActive(false);
    }

    /**
     * Take care of clearing up listeners when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // Listeners are removed before super.onDestroy so none stay registered on the
        // application-wide blackboard.
        listenerPool.removeListeners();
        super.onDestroy();
    }

    /**
     * Check whether the given context has the given permissions.
     *
     * @param context the context to check for.
     * @param permissions the permissions to check for.
     * @return Returns <code>false</code> when one of the given permissions is not granted, <code>true</code>
     * otherwise (also when context or permissions is <code>null</code>).
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        // A null context or null permissions array, like an empty array, counts as granted.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Use to check whether orientation is enabled by the system or not.
     *
     * @param context the context to retrieve the setting for.
     *
     * @return Returns <code>true</code> when orientation is enabled, <code>false</code> otherwise.
     */
    public static boolean isOrientationEnabled(Context context) {
        try {
            // The system stores 1 when auto-rotation is on; any other value means it is locked.
            return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1;
        } catch (Settings.SettingNotFoundException e) {
            // A device without this setting is treated as having rotation locked.
            return false;
        }
    }

    /**
     * Call the back button onClick event.
     *
     * @param view the "back button".
     */
    public void back(View view){
        finish();
    }
}

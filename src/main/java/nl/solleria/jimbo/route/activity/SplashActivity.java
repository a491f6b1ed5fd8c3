/*
 * Shows the app version while the routes and offline packages sync from online, then opens route
 * selection and closes itself. It moves on once both syncs report finish and the minimum splash
 * duration has passed. continueOrWait is the single gate: the two sync listeners, the handler's
 * delayed reposts, onRestart and onResume all call it. onStart resets the timer, creates the
 * handler and starts both syncs; onPause drops the handler.
 */
package nl.solleria.jimbo.route.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import nl.solleria.jimbo.activity.BaseActivity;
import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.application.JimboApplication;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.services.RouteService;
import nl.solleria.jimbo.services.OfflinePackageService;
import nl.solleria.jimbo.services.Service;

/**
 * SplashActivity that runs first.
 */
public class SplashActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private static String TAG = "jimbo.SplashActivity";

    protected JimboApplication app;
    protected Handler delayedHandler;
    protected long runnableTimer;
    protected ProgressBar progressBar;

    protected boolean finishedRoutes = false;
    protected boolean finishedPackages = false;
    /**
     * Set when route selection is started, so a late listener or repost cannot start it twice.
     */
    protected boolean startedNext = false;

    // single instance so that posted callbacks can be removed again
    protected final Runnable continueRunnable = this::continueOrWait;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (JimboApplication) getApplication();

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        setContentView(R.layout.splash);
        TextView version = findViewById(R.id.version);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pInfo.versionName;
            // The label reads "v<versionName>-release", or "v?" when the package info cannot be
            // found.
            version.setText("v" + versionName + "-release");
        } catch (PackageManager.NameNotFoundException e) {
            version.setText("v?");
        }

        progressBar = findViewById(R.id.progress);
    }

    protected Blackboard.AppStateListener<Service.SyncStatus> routeSyncStatusListener = (key, value) -> {
        if (Service.SyncStatus.finish == value) {
            Log.i(TAG, "Finished updating routes");
            finishedRoutes = true;
            continueOrWait();
        }
    };

    protected Blackboard.AppStateListener<Service.SyncStatus> offlinePackageListener = (key, value) -> {
        if (Service.SyncStatus.finish == value) {
            Log.i(TAG, "Finished updating offline packages");
            finishedPackages = true;
            continueOrWait();
        }
    };

    protected void continueOrWait() {
        long elapsedTime = System.currentTimeMillis() - runnableTimer;
        // For example, with SPLASH_DURATION_IN_MS at 3000 and 1200 ms elapsed, delay is 1800 and
        // the check is reposted after min(1000, 1800) = 1000 ms. Once elapsed passes 3000, delay
        // is 0, and while a sync is still running the check is reposted with no delay.
        long delay = elapsedTime > getResources().getInteger(R.integer.SPLASH_DURATION_IN_MS) ? 0 : getResources().getInteger(R.integer.SPLASH_DURATION_IN_MS) - elapsedTime;
        if (delay == 0 && areServicesInitialized() && !startedNext) {
            startedNext = true;
            Intent intent = app.getIntentForActivity("onRouteSelection");
            startActivity(intent);
            if (delayedHandler != null) {
                // Removing pending checks before finishing stops any repost from running after the
                // next screen has started.
                delayedHandler.removeCallbacks(continueRunnable);
                delayedHandler = null;
            }
            finish();
        } else {
            // repost callback after 1s or least amount of ms remaining, whichever is lower
            if (delayedHandler != null) {
                // With no handler, after onPause or after moving on, nothing is reposted; only a
                // sync listener, onRestart or onResume resumes the check.
                delayedHandler.postDelayed(continueRunnable, Math.min(1000, delay));
            }
        }
    }

    protected boolean areServicesInitialized() {
        // Both syncs must have reported finish; until then the splash stays up however long it has
        // shown.
        return finishedRoutes && finishedPackages;
    }

    /**
     * Upon restarting, try to continue.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        continueOrWait();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // explicitly cancel handler when app is left during splash screen (no need to call further)
        if (delayedHandler != null) {
            delayedHandler.removeCallbacks(continueRunnable);
            delayedHandler = null;
        }
    }

    /**
     * Resuming after a pause without a stop takes up the check that onPause cancelled.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (delayedHandler == null && !startedNext) {
            delayedHandler = new Handler();
            continueOrWait();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The minimum duration counts from each start, and the syncs and their listeners are
        // started again on each start.
        runnableTimer = System.currentTimeMillis();
        delayedHandler = new Handler();
        startupServices();
    }

    protected void startupServices() {
        RouteService routeService = app.getServicesRegistry().getOrCreateService("RouteService", RouteService.class);
        // Each listener is registered before its sync starts, so a finish reported during startup
        // is received.
        addListener("routes.sync-status", routeSyncStatusListener);
        routeService.startUpdatingFromOnline();

        OfflinePackageService packageService = app.getServicesRegistry().getOrCreateService("OfflinePackageService", OfflinePackageService.class);
        addListener("offline_packages.package-sync-state", offlinePackageListener);
        packageService.startUpdatingFromOnline();
    }
}

/*
 * Base for route screens, wiring them to application-wide services and the blackboard. onCreate
 * gets the route and routepoint services from the registry, shows application errors as toasts and
 * tracks test mode through blackboard listeners. Route and routepoint filters live on the
 * application blackboard rather than in the activity, so every route screen reads and writes the
 * same values. Location setup runs as a chain: checkGPSEnabled requests fine-location permission
 * if needed, the result callback continues to checkLocationProvider, and that method offers the
 * system location settings when GPS is off.
 */
package nl.solleria.jimbo.route.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.LayoutRes;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import java.util.HashMap;

import nl.solleria.jimbo.activity.BaseActivity;
import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.application.JimboApplication;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.services.RouteFilter;
import nl.solleria.jimbo.route.services.RouteService;
import nl.solleria.jimbo.route.services.RoutepointFilter;
import nl.solleria.jimbo.route.services.RoutepointService;
import nl.solleria.jimbo.services.LocationTrackingService;
import nl.solleria.jimbo.util.DialogHelper;
import nl.solleria.jimbo.util.ToastFactory;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class BaseRouteActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    protected RouteService getRouteService() {
        return routeService;
    }

    public RoutepointService getRoutepointService() {
        return routepointService;
    }

    protected RouteFilter getRouteFilter() {
        // Reads the shared filter, so a change made through setRouteFilter is seen by every
        // activity that uses this key.
        return jimboApplication.getBlackboard().getVariable("routes.filter");
    }

    protected void setRouteFilter(RouteFilter routeFilter) {
        jimboApplication.getBlackboard().putVariable("routes.filter", routeFilter);
    }

    protected RoutepointFilter getRoutepointFilter() {
        return jimboApplication.getBlackboard().getVariable("routes.routepoints.filter");
    }

    protected void setRoutepointFilter(RoutepointFilter routepointFilter) {
        jimboApplication.getBlackboard().putVariable("routes.routepoints.filter", routepointFilter);
    }

    private static final String TAG = "BaseRouteActivity";

    protected RouteService routeService;
    protected RoutepointService routepointService;

    protected Vibrator vibrator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        routeService = jimboApplication.getServicesRegistry().getOrCreateService("RouteService", RouteService.class);
        routepointService = jimboApplication.getServicesRegistry().getOrCreateService("RoutepointService", RoutepointService.class);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Messages published under "application.error" are shown as long toasts, using the
        // application context.
        addListener("application.error", (Blackboard.AppStateListener<String>) (k, v) -> ToastFactory.makeText(jimboApplication, v, Toast.LENGTH_LONG));
        initTestmodeListener();
    }

    protected void initTestmodeListener() {
        // The new value is read back from the blackboard instead of from the listener argument.
        // The label changes only when the current layout has a testMode view, and INVISIBLE keeps
        // its space in the layout.
        addListener("TEST_MODE", (Blackboard.AppStateListener<Boolean>) (k, v) -> {
            View testModeTextView = findViewById(R.id.testMode);
            if (testModeTextView != null) {
                testModeTextView
                        .setVisibility(( (Boolean) ((JimboApplication)getApplication()).getBlackboard().getVariable("TEST_MODE")) ? View.VISIBLE : View.INVISIBLE);}
        });
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        Toolbar myToolbar = findViewById(R.id.titleBar);
        if (myToolbar != null && getSupportActionBar() == null) setSupportActionBar(myToolbar);
    }

    protected void checkGPSEnabled(){
        LocationTrackingService service = jimboApplication.getServicesRegistry().getOrCreateService("LocationTrackingService", LocationTrackingService.class);
            if (!hasPermissions(BaseRouteActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
              // Request code 1 must match the check in onRequestPermissionsResult, which continues
              // the GPS check once permission is granted.
              ActivityCompat.requestPermissions(BaseRouteActivity.this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
            } else {
              checkLocationProvider();
            }
    }

    protected void checkLocationProvider(){
        LocationTrackingService service = jimboApplication.getServicesRegistry().getOrCreateService("LocationTrackingService", LocationTrackingService.class);
          if (!service.gpsEnabled()) {
            // The dialog cannot be dismissed with back or an outside touch. The positive button
            // opens location settings and the negative one just closes the dialog.
            final AlertDialog.Builder builder = new AlertDialog.Builder(BaseRouteActivity.this);
            builder.setMessage(getString(R.string.gps_disabled))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.enable_gps), (dialog, id) -> showGpsOptions());
            builder.setNegativeButton(getString(R.string.disable_gps), (dialog, id) -> dialog.cancel());
            final AlertDialog alert = builder.create();
            alert.show();
          }
    }

    @Override
    @SuppressLint("Override")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // Both permissions start as granted, so a permission missing from this result counts
            // as granted; only entries present in the result overwrite them.
            HashMap<String, Integer> perms = new HashMap<String, Integer>();
            // Initial
            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
            // Fill with results
            if (grantResults.length > 0) {
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // Check for ACCESS_FINE_LOCATION
                if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    DialogHelper.inform(this, getResources().getString(R.string.permissions_required));
                }
                else{
                    checkLocationProvider();
                }
            }
        }
    }

    protected void showGpsOptions(){
        Intent gpsOptionsIntent = new Intent(
                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(gpsOptionsIntent);
    }

    @Override
    public void back(View view) {
        // Click handler for a back view: closes the activity.
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context with Calligraphy so its custom fonts apply to this activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}

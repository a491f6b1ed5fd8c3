/*
 * Shows one routepoint of a route: its image, an HTML description and, for spot routepoints, call,
 * website and directions buttons. onCreate resolves the route and routepoint ids, starts loading
 * the route details and builds the view. Two blackboard listeners then take over. The route
 * listener stores the route and, if its package is installed, requests the routepoints. The
 * routepoint listener fills the screen through updateRoutepoint. Links in the HTML that carry the
 * offline-page prefix open an offline page viewer or package management, and tapping the image
 * opens a full-screen viewer for the media.
 */
package nl.solleria.jimbo.route.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

import nl.solleria.android.widgets.HtmlTemplateView;
import nl.solleria.jimbo.activity.BaseActivity;
import nl.solleria.jimbo.activity.ViewOfflinePackagePageActivity;
import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.application.JimboApplication;
import nl.solleria.jimbo.objects.Spot;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.MediaRoutepoint;
import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.route.model.Routepoint;
import nl.solleria.jimbo.route.model.SpotRoutepoint;
import nl.solleria.jimbo.route.services.RouteService;
import nl.solleria.jimbo.route.services.RoutepointService;
import nl.solleria.jimbo.route.util.RouteIconFactory;
import nl.solleria.jimbo.route.util.RouteIconFactoryImpl;
import nl.solleria.jimbo.route.util.RoutePointMediaHelper;
import nl.solleria.jimbo.services.OfflinePackageService;
import nl.solleria.jimbo.util.DialogHelper;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RoutepointDetailActivity extends BaseActivity {
    protected static final String TAG = "routepointDetail";
    /**
     * Marks links to offline pages; the text after it is a path relative to the offline package
     * directory.
     */
    public static final String OFFLINE_PAGE_PREFIX = "jimbo_offline_page://";
    /**
     * Request code for the CALL_PHONE permission request made by call.
     */
    protected final int PERMISSION_REQUEST = 43;
    protected RouteService routeService;
    protected RoutepointService routepointService;
    protected HtmlTemplateView htmlTemplateView;
    protected Button callButton;
    protected View buttonContainer;
    protected Button webButton;
    protected Button directionsButton;
    protected ImageView imageView;
    protected View playOverlay;
    protected Routepoint routepoint;
    protected Route route;
    protected String routeId;
    protected String routepointId;
    protected Spot spot;
    protected RouteIconFactory iconFactory;
    /**
     * Absolute path of the first offline package's directory; null when no package is known.
     */
    protected String offlinePackageUrl;

    protected RouteService getRouteService() {
        return routeService;
    }

    public RoutepointService getRoutepointService() {
        return routepointService;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        routeService = jimboApplication.getServicesRegistry().getOrCreateService("RouteService", RouteService.class);
        routepointService = jimboApplication.getServicesRegistry().getOrCreateService("RoutepointService", RoutepointService.class);
        // Order matters: the ids must be known before initializeServices requests the route
        // details, and the views must exist before the listeners can call updateRoutepoint.
        retrieveIds();
        initializeServices();
        initializeView();
        initListeners();
    }

    protected int getContentViewId() {
        return R.layout.routepoint_detail;
    }

    protected void initializeView() {
        setContentView(getContentViewId());
        imageView = findViewById(R.id.routepointImage);
        playOverlay = findViewById(R.id.playOverlay);
        htmlTemplateView = findViewById(R.id.routepointHtml);
        callButton = findViewById(R.id.callButton);
        webButton = findViewById(R.id.webButton);
        directionsButton = findViewById(R.id.directionsButton);
        buttonContainer = findViewById(R.id.buttonscontainer);

        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "Loading url: " + url);
                // Returning true for offline links keeps the WebView from trying to load the
                // custom scheme itself.
                String pageUrl = getOfflinePageUrl(url);
                if (pageUrl == null) {
                    // external url, continue loading
                    return false;
                } else {
                    // offline page, send to viewer activity
                    onOfflinePage(pageUrl);
                    return true;
                }
            }
        };
        htmlTemplateView.getWebView().setWebViewClient(webViewClient);
    }

    protected void initializeServices() {
        // retrieve offline package dir for looking up offline pages
        OfflinePackageService offlinePackageService = jimboApplication.getServicesRegistry()
                .getOrCreateService("OfflinePackageService", OfflinePackageService.class);
        // Only the first package in the list is used to look up offline pages.
        if (offlinePackageService.getPackages() != null && offlinePackageService.getPackages().size() > 0) {
            offlinePackageUrl = offlinePackageService.getPackagePath(offlinePackageService.getPackages().get(0).getId()).getAbsolutePath();
        }

        // The result comes back through the "routes.route.details" listener registered in
        // initListeners.
        getRouteService().startRetrievingRouteDetails(routeId);
    }

    protected void initListeners() {
        // The listener lambdas reach the activity only through this weak reference, so they do not
        // keep a closed activity in memory; each one returns early once it is cleared.
        WeakReference<RoutepointDetailActivity> activityWeakReference = new WeakReference<>(this);

        addListener("routes.route.details", (Blackboard.AppStateListener<Route>) (key, value) -> {
            if (activityWeakReference.get() == null) {
                return;
            }
            // The stored route is used later by updateRoutepoint for the icon factory and by
            // getTrackingId.
            activityWeakReference.get().route = value;

            // Routepoints are only requested for a route whose package is installed.
            if (nl.solleria.jimbo.objects.Package.PackageUtils.isInstalled(value)) {
                activityWeakReference.get().getRoutepointService().startRetrievingRoutepoints(value);
            }
        });
        jimboApplication.getBlackboard().addAppStateListener("routes.routepoint.details", (Blackboard.AppStateListener<Routepoint>) (key, value) -> {
            if (activityWeakReference.get() == null) {
                return;
            }
            activityWeakReference.get().updateRoutepoint(value);
        });
    }

    /**
     * An id passed in the intent wins and is written to the blackboard, so a later launch without
     * extras can recover it. Without an extra, the blackboard's last stored value is used, which
     * may be null.
     */
    protected void retrieveIds() {
        routeId = getIntent().getStringExtra("nl.solleria.jimbo.route.id");
        routepointId = getIntent().getStringExtra("nl.solleria.jimbo.route.point.id");

        if (routeId == null) {
            Log.d(TAG, "routeId is null, retrieving from blackboard");
            routeId = jimboApplication.getBlackboard().getVariable("nl.solleria.jimbo.route.id");
        } else {
            jimboApplication.getBlackboard().putVariable("nl.solleria.jimbo.route.id", routeId);
        }
        if (routepointId == null) {
            Log.d(TAG, "routepointId/class is null, retrieving from blackboard");
            routepointId = jimboApplication.getBlackboard().getVariable("nl.solleria.jimbo.route.point.id");

        } else {
            jimboApplication.getBlackboard().putVariable("nl.solleria.jimbo.route.point.id", routepointId);
        }
    }

    protected String getOfflinePageUrl(String url) {
        if (url.contains(OFFLINE_PAGE_PREFIX)) {
            return url.substring(url.indexOf(OFFLINE_PAGE_PREFIX) + OFFLINE_PAGE_PREFIX.length());
        }
        return null;
    }


    public void onOfflinePage(String pageUrl) {
        Intent intent;
        // The viewer is only used when a package directory is known and the page file exists in
        // it; otherwise the user is sent to offline page management.
        if (offlinePackageUrl != null && new File(offlinePackageUrl, pageUrl).exists()) {
            intent = jimboApplication.getIntentForActivity("onViewOfflinePage");
            intent.putExtra(ViewOfflinePackagePageActivity.PAGE_INTENT_PARAMETER, pageUrl);
            intent.putExtra(ViewOfflinePackagePageActivity.PACKAGE_INTENT_PARAMETER, offlinePackageUrl);
        } else {
            intent = jimboApplication.getIntentForActivity("onOfflinePagesManagement");
        }
        startActivity(intent);
    }

    protected void updateRoutepoint(Routepoint routepoint) {
        // The icon factory is rebuilt on each update so it uses the route stored most recently.
        iconFactory = new RouteIconFactoryImpl(this, route, null);
        this.routepoint = routepoint;
        RoutePointMediaHelper.setImage(this, routepoint, imageView, iconFactory, false);
        // Video and audio show the play overlay over their image.
        playOverlay.setVisibility(routepoint instanceof MediaRoutepoint && !"image".equals(((MediaRoutepoint) routepoint).getType()) ? View.VISIBLE : View.GONE);
        routepoint.fillTemplate(htmlTemplateView.bindToTemplate("routepoint"), this);
        htmlTemplateView.show();
        if (routepoint instanceof SpotRoutepoint) {
            spot = ((SpotRoutepoint) routepoint).getSpot();
            callButton.setVisibility(View.VISIBLE);
            webButton.setVisibility(View.VISIBLE);
            directionsButton.setVisibility(View.VISIBLE);
            // The phone is null both when the spot has no contact info and when the contact info
            // has no phone number.
            String phone = spot.getContactInfo() == null ? null : spot.getContactInfo().getPhone();
            // Without a phone number the call button stays visible but disabled, labelled with the
            // phone_unknown text.
            callButton.setEnabled(phone != null);
            if (phone != null) {
                callButton.setText(String.format(getApplicationContext().getResources().getString(R.string.call), phone));
            } else {
                callButton.setText(getApplicationContext().getResources().getString(R.string.phone_unknown));
            }
            // The website button is enabled only when contact info exists and has a website URL.
            webButton.setEnabled(spot.getContactInfo() == null ? false : spot.getContactInfo().getWebsiteUrl() != null);
        } else {
            // Layouts that group the buttons in a container hide it as a whole; layouts without
            // the container hide each button separately.
            if (buttonContainer != null){
                buttonContainer.setVisibility(View.GONE);
            } else{
                callButton.setVisibility(View.GONE);
                webButton.setVisibility(View.GONE);
                directionsButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * ACTION_CALL dials directly and needs CALL_PHONE, so this is reached only from call once the
     * permission is held, or from the permission result.
     */
    protected void doCall() {
        String tel = String.format("tel:%s", spot.getContactInfo().getPhone());
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(tel));
        startActivity(callIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any result whose first entry is a grant places the call.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            doCall();
        }
    }

    /**
     * Calls at once if CALL_PHONE is held. Otherwise it either shows a rationale dialog, whose
     * confirm requests the permission, or requests it directly; a grant then reaches doCall
     * through onRequestPermissionsResult.
     */
    public void call(View view) {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CALL_PHONE)) {
                DialogHelper.confirm(this, getResources().getString(R.string.explain_call_permission), new DialogHelper.ConfirmCallback() {
                    @Override
                    public void confirm() {
                        ActivityCompat.requestPermissions(RoutepointDetailActivity.this,
                        new String[]{Manifest.permission.CALL_PHONE},
                        PERMISSION_REQUEST);
                    }

                    // Declining the rationale leaves the user on this screen without calling.
                    @Override
                    public void deny() {
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CALL_PHONE},
                        PERMISSION_REQUEST);
            }
        } else {
            doCall();
        }
    }

    public void visitWeb(View view) {
        String url = spot.getContactInfo().getWebsiteUrl();
        Intent i = new Intent(Intent.ACTION_VIEW);
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    public void directions(View view) {
        double lat = routepoint.getLocation().getLat();
        double lng = routepoint.getLocation().getLng();
        // Locale.ENGLISH keeps a decimal point in the numbers, where some locales would put a
        // comma into the geo URI. For example, lat 52.37 and lng 4.89 give
        // "geo:52.370000,4.890000?q=52.370000,4.890000".
        String geoUri = String.format(Locale.ENGLISH, "geo:%f,%f?q=%f,%f", lat, lng, lat, lng);
        Uri gmmIntentUri = Uri.parse(geoUri);

        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        startActivity(mapIntent);
    }

    protected String getTrackingId() {
        // Joins the route's default name, the route guid and the routepoint guid with hyphens,
        // e.g. "Walk-r1-p7".
        return String.format("%s-%s-%s", route.getName().getDefaultValue(), route.getGuid(), routepoint.getGuid());
    }

    /**
     * Picks the viewer by type. Media of type "video" goes to onViewVideo and "audio" to
     * onViewAudio; other media and spot routepoints go to onViewImage. Other routepoint kinds, or
     * a missing full image URL, open nothing.
     */
    public void viewRoutepoint(View view) {
        if (routepoint == null) {
            return;
        }
        String viewAction = null;
        if (routepoint instanceof MediaRoutepoint) {
            viewAction = "onViewImage";
            if ("video".equals(((MediaRoutepoint) routepoint).getType())) {
                viewAction = "onViewVideo";
            } else if ("audio".equals(((MediaRoutepoint) routepoint).getType())) {
                viewAction = "onViewAudio";
            }
        } else if (routepoint instanceof SpotRoutepoint) {
            viewAction = "onViewImage";
        }
        if (viewAction != null && routepoint.getFullImageUrl() != null) {
            String key = getTrackingId();
            Intent intent = ((JimboApplication) getApplication()).getIntentForActivity(viewAction);
            intent.putExtra("source", routepoint.getFullImageUrl());
            intent.putExtra("trackingId", key);
            intent.putExtra("finishOnCompletion", true);
            this.startActivity(intent);
        }
    }

    @Override
    public void back(View view) {
        finish();
    }

    // add calligraphy context
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that Calligraphy's custom fonts apply to this activity's
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}

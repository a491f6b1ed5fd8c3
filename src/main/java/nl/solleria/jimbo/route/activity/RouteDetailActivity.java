/*
 * Shows one route's details and lets the user download, update, delete, cancel, share, walk or
 * navigate to it. onCreate runs init, which looks up the two services, inflates the layout,
 * registers blackboard listeners and then asks RouteService for the details of the route id taken
 * from the intent or the blackboard. The details arrive later under "routes.route.details", which
 * sets route and redraws the image, buttons, menu, theme icons and description. The package state
 * and progress maps then keep the buttons, menu and progress bar current during downloads. The
 * routepoint filter is shared through the blackboard: it is read, toggled and written back.
 */
package nl.solleria.jimbo.route.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.x5.template.Chunk;

import java.io.File;
import java.util.Map;

import nl.solleria.android.widgets.HtmlTemplateView;
import nl.solleria.jimbo.activity.BaseActivity;
import nl.solleria.jimbo.application.ApplicationLocale;
import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.application.JimboApplication;
import nl.solleria.jimbo.general.categorisation.Categorisation;
import nl.solleria.jimbo.objects.Image;
import nl.solleria.jimbo.objects.Location;
import nl.solleria.jimbo.objects.Package.PackageUtils;
import nl.solleria.jimbo.objects.Package.Progress;
import nl.solleria.jimbo.objects.Package.State;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.RoleThemeAmounts;
import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.route.services.RouteService;
import nl.solleria.jimbo.route.services.RoutepointFilter;
import nl.solleria.jimbo.route.services.RoutepointService;
import nl.solleria.jimbo.route.view.RoutepointFilterView;
import nl.solleria.jimbo.util.DialogHelper;
import nl.solleria.jimbo.util.FormatUtils;

/**
 * Members are protected and the layout comes from getContentViewId, so a subclass can swap the
 * layout or change how single parts are filled.
 */
public class RouteDetailActivity extends BaseActivity {

    protected static final String TAG = "routeDetails";

    /**
     * Stays null until the "routes.route.details" listener delivers it, which is why nearly every
     * handler and update method returns early on null.
     */
    protected Route route;
    protected RoutepointService routepointService;
    protected RouteService routeService;

    protected ProgressBar progressBar;
    protected Button updateButton;
    protected Button startButton;
    protected ViewGroup themeIconContainer;
    protected ImageView routeImageView;
    protected HtmlTemplateView routeDescription;
    protected RoutepointFilterView routepointFilterView;
    /**
     * Comes from "routes.themes" independently of the route; updateIcons needs both, so whichever
     * of the two arrives last is the one that draws the icons.
     */
    protected Categorisation routeThemes;

    /**
     * Null until onCreateOptionsMenu runs; updateState updates the buttons but skips the menu
     * while it is null.
     */
    protected Menu menu = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(savedInstanceState);
    }

    /**
     * initView must come before initListeners, because the listeners write to progressBar and the
     * other views. The listeners are registered before initRoute starts the request, so they are
     * in place when the service posts its result.
     */
    protected void init(Bundle savedInstanceState) {
        initServices();
        initView();
        initListeners();
        initRoute();
        initTestmodeListener();
    }

    protected void initServices() {
        routeService = jimboApplication.getServicesRegistry().getOrCreateService("RouteService", RouteService.class);
        routepointService = jimboApplication.getServicesRegistry().getOrCreateService("RoutepointService", RoutepointService.class);
    }

    protected RouteService getRouteService() {
        return routeService;
    }

    public RoutepointService getRoutepointService() {
        return routepointService;
    }

    /**
     * The filter lives on the blackboard rather than in this activity; setRoutepointFilter writes
     * it back under the same key that the listener in initView watches.
     */
    protected RoutepointFilter getRoutepointFilter() {
        return jimboApplication.getBlackboard().getVariable("routes.routepoints.filter");
    }

    protected void setRoutepointFilter(RoutepointFilter filter) {
        jimboApplication.getBlackboard().putVariable("routes.routepoints.filter", filter);
    }

    /**
     * returns content view id. Can be overriden by extending classes.
     *
     * @return content view resource id.
     */
    protected int getContentViewId() {
        return R.layout.route_detail;
    }

    protected void initTestmodeListener() {
        // The value is read back from the blackboard instead of using newValue; true shows the
        // test mode view, and false makes it INVISIBLE so its layout space is kept.
        addListener("TEST_MODE", (Blackboard.AppStateListener<Boolean>) (key, newValue) -> {
            View testModeView = findViewById(R.id.testMode);
            if (testModeView != null) {
                testModeView.setVisibility(((Boolean) ((JimboApplication) getApplication()).getBlackboard().getVariable("TEST_MODE")) ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    /**
     * The toolbar becomes the action bar only if the layout has one and no action bar is set yet,
     * so setting the content view again does not replace an existing bar.
     */
    @Override
    public void setContentView(int layoutResourceId) {
        super.setContentView(layoutResourceId);
        Toolbar toolbar = findViewById(R.id.titleBar);
        if (toolbar != null && getSupportActionBar() == null) {
            setSupportActionBar(toolbar);
        }
    }

    protected void initView() {
        setContentView(getContentViewId());

        progressBar = findViewById(R.id.download_progress_bar);
        startButton = findViewById(R.id.startroute);
        updateButton = findViewById(R.id.updateroute);
        themeIconContainer = findViewById(R.id.routeThemeIcons);
        routeDescription = findViewById(R.id.routedescription);
        routeImageView = findViewById(R.id.routedetailimage);
        // Referencing a resource field that this variant lacks throws NoSuchFieldError, which is
        // caught below; routepointFilterView then stays null, and updateMenu and toggleFilter
        // check for that.
        try {
            // the routepointsFilter id is not present in every app variant
            routepointFilterView = findViewById(R.id.routepointsFilter);
            // Tapping an amount toggles it in the shared filter and stores the filter again, so
            // the change reaches every blackboard listener on that key.
            routepointFilterView.addFilterListener((v, amount) -> {
                RoutepointFilter routepointFilter = getRoutepointFilter();
                routepointFilter.toggle(amount);
                setRoutepointFilter(routepointFilter);
            });
            // Starts hidden; only toggleFilter makes it visible.
            routepointFilterView.setVisibility(View.GONE);

            // Keeps the filter view in step with the shared filter and with the role/theme amounts
            // published under "routes.routepoints.amounts".
            addListener("routes.routepoints.filter", (Blackboard.AppStateListener<RoutepointFilter>) (key, newValue) -> routepointFilterView.setRoutepointFilter(newValue));
            addListener("routes.routepoints.amounts", (Blackboard.AppStateListener<RoleThemeAmounts>) (key, newValue) -> routepointFilterView.setRoleThemeAmounts(newValue));
        } catch (NoSuchFieldError err) {
            //ignore
        }
    }

    protected void initListeners() {
        // Each delivery replaces the route and redraws everything; routepoints are only requested
        // once the route's package is installed.
        addListener("routes.route.details", (Blackboard.AppStateListener<Route>) (key, newValue) -> {
            route = newValue;
            updateRoute();
            if (PackageUtils.isInstalled(route)) {
                getRoutepointService().startRetrievingRoutepoints(route);
            }
        });
        addListener("routes.themes", (Blackboard.AppStateListener<Categorisation>) (key, newValue) -> {
            routeThemes = newValue;
            updateIcons();
        });

        addListener("package.state-map", (Blackboard.AppStateListener<Map>) (key, newValue) -> {
            // The map holds the state of every package keyed by id, so entries for other routes,
            // and any update arriving before the route is known, are ignored.
            if (route != null && newValue.containsKey(route.getId())) {
                route.setState((State) newValue.get(route.getId()));
                updateState();
            }
        });

        addListener("package.progress-map", (Blackboard.AppStateListener<Map>) (key, newValue) -> {
            // The bar shows progress against totalSize; for example totalSize 2000 and progress
            // 500 draw it a quarter full.
            if (progressBar != null && route != null && newValue.containsKey(route.getId())) {
                Progress progress = (Progress) newValue.get(route.getId());
                progressBar.setMax(progress.totalSize);
                progressBar.setProgress(progress.progress);
            }
        });
    }

    protected void initRoute() {
        // The intent extra wins; the blackboard value is the fallback, and
        // RouteListActivity.onRouteSelected sets both. If both are null, null is passed to the
        // service.
        String routeId = getIntent().getStringExtra("nl.solleria.jimbo.route.id");
        if (routeId == null) {
            Log.d(TAG, "routeId is null, retrieving from blackboard");
            routeId = jimboApplication.getBlackboard().getVariable("nl.solleria.jimbo.route.id");
        }
        getRouteService().startRetrievingRouteDetails(routeId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept so that later state changes can update its items. updateState runs at
        // once because the route may already have arrived before the menu was created.
        this.menu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.route_detail, menu);
        updateState();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        if (item.getItemId() == R.id.menu_route_detail_wandelen) {
            startRoute(null);
            return true;
        }

        if (item.getItemId() == R.id.menu_route_detail_download_update) {
            updateRoute(null);
            return true;
        }

        if (item.getItemId() == R.id.menu_route_detail_delete) {
            uninstallRoute(null);
            return true;
        }

        if (item.getItemId() == R.id.menu_route_detail_share) {
            shareRoute(null);
            return true;
        }

        if (item.getItemId() == R.id.menu_route_detail_cancel) {
            cancelInstall(null);
            return true;
        }

        if (item.getItemId() == R.id.menu_route_detail_directions) {
            routeDirections(null);
            return true;
        }

        if (item.getItemId() == R.id.menu_colofon) {
            colofon(null);
            return true;
        }
        if (item.getItemId() == R.id.menu_filter) {
            toggleFilter(null);
            return true;
        }
        if (item.getItemId() == R.id.menu_settings) {
            settings(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void updateState() {
        if (route == null) {
            return;
        }

        // Buttons are updated every time, but the menu only once it exists.
        boolean installed = PackageUtils.isInstalled(route);
        boolean hasUpdate = PackageUtils.hasUpdate(route);
        boolean isInstalling = PackageUtils.isInstalling(route);

        updateButtons(installed, hasUpdate, isInstalling);
        if (menu == null) {
            return;
        }

        updateMenu(hasUpdate);
    }

    protected void updateMenu(boolean hasUpdate) {
        // The items are looked up by id; if any of them is missing from the inflated menu, the
        // method leaves every item unchanged.
        MenuItem cancel = menu.findItem(R.id.menu_route_detail_cancel);
        MenuItem delete = menu.findItem(R.id.menu_route_detail_delete);
        MenuItem update = menu.findItem(R.id.menu_route_detail_download_update);
        MenuItem walk = menu.findItem(R.id.menu_route_detail_wandelen);
        MenuItem filter = menu.findItem(R.id.menu_filter);

        if (cancel == null || delete == null || update == null || walk == null || filter == null) {
            return;
        }

        // The filter item only appears in app variants that have the filter view.
        filter.setVisible(routepointFilterView != null);
        switch (route.getState()) {
            case NOT_INSTALLED:
                cancel.setVisible(false);
                delete.setVisible(false);
                update.setVisible(true);
                // The title is copied from the start button, so it reads as the download label
                // with its size; this relies on updateState calling updateButtons before
                // updateMenu.
                update.setTitle(startButton.getText());
                walk.setVisible(false);
                break;
            case INSTALLED:
                cancel.setVisible(false);
                delete.setVisible(true);
                // Update is offered for an installed route only when PackageUtils reports a newer
                // package. A state not listed in the switch leaves the items as they were.
                update.setVisible(hasUpdate);
                update.setTitle(updateButton.getText());
                walk.setVisible(true);
                break;
            case INSTALLING:
            case DOWNLOADING:
                cancel.setVisible(true);
                delete.setVisible(false);
                update.setVisible(false);
                walk.setVisible(false);
                break;
        }
    }

    /**
     * Clickability is reset first so that a button disabled during a download becomes tappable
     * again once the state moves on.
     */
    protected void updateButtons(boolean installed, boolean hasUpdate, boolean isInstalling) {
        updateButton.setVisibility(hasUpdate ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(isInstalling ? View.VISIBLE : View.GONE);
        //reset clickable, so can be disabled when installing
        startButton.setClickable(true);
        updateButton.setClickable(true);
        if (installed) {
            // if there is an update show the size
            if (hasUpdate) {
                // The label gets the size from route.getDataLinks() formatted by FormatUtils, for
                // example "Update (…)" built from label_update_route.
                updateButton.setText(getResources().getText(R.string.label_update_route) + " (" + FormatUtils.humanReadableByteCount(route.getDataLinks(), true) + ")");
            }
            startButton.setText(getResources().getText(R.string.label_startwalking));
        } else if (isInstalling) {
            // During installation only the button that started it is disabled: the update button
            // if an update is pending, otherwise the start button.
            if (hasUpdate) {
                updateButton.setText(getResources().getText(R.string.label_downloading_route));
                updateButton.setClickable(false);

            } else {
                startButton.setText(getResources().getText(R.string.label_downloading_route));
                startButton.setClickable(false);

            }
        } else {
            // When not installed and not installing, the start button doubles as the download
            // button and shows the download size.
            startButton.setText(getResources().getText(R.string.label_download_route) + " (" + FormatUtils.humanReadableByteCount(route.getDataLinks(), true) + ")");
        }
    }

    protected void updateIcons() {
        if (themeIconContainer == null || route == null || routeThemes == null) {
            return;
        }

        // Icons are squares as high as the container, with 5 pixel side margins; one LayoutParams
        // object is shared by all of them.
        int height = themeIconContainer.getLayoutParams().height;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(height, height);
        params.setMargins(5, 0, 5, 0);

        // Clearing first keeps repeated calls from adding the same icons twice; one icon is added
        // per theme id, in the route's order.
        themeIconContainer.removeAllViews();
        for (String themeId : route.getRouteThemes()) {
            Bitmap bitmap = routeThemes.getIconForCategoryId(themeId);
            ImageView image = new ImageView(this);
            image.setImageBitmap(bitmap);
            image.setLayoutParams(params);
            themeIconContainer.addView(image);
        }
    }

    protected Chunk fillDescriptionTemplate(Chunk chunk) {
        // Fills the keys the "routedetails" template reads. The start spot name and
        // characteristics are set only when present, so otherwise those keys stay unset. The same
        // chunk is returned so a subclass can add to it.
        chunk.set("languageCode", ApplicationLocale.getLocale().getLanguageCode());
        chunk.set("displayName", route.getName().getLocalizedValue());
        chunk.set("lengthDescription", route.getLengthDescription().getLocalizedValue());
        chunk.set("longDescription", route.getDescription().getLocalizedValue());
        chunk.set("summary", route.getSummary().getLocalizedValue());

        if (route.getStartLocation() != null && route.getStartLocation().getName() != null) {
            chunk.set("startingSpotName", route.getStartLocation().getName());
        }

        if (route.getLocalizedCharacteristics() != null) {
            chunk.set("characteristics", route.getLocalizedCharacteristics().getLocalizedValue().values);
        }

        return chunk;
    }

    protected void updateDescription() {
        if (routeDescription == null || route == null) {
            return;
        }

        // Binding, filling and then showing must happen in this order so the view renders the
        // filled template.
        Chunk contentTemplate = routeDescription.bindToTemplate("routedetails");
        fillDescriptionTemplate(contentTemplate);

        routeDescription.show();
    }

    /**
     * update all properties of the route.
     */
    protected void updateRoute() {
        if (route == null) {
            return;
        }

        // If the image reference is an existing local file, it is loaded from disk; otherwise it
        // is loaded as a URL. In both cases the placeholder shows while the image loads.
        String imageUrl = Image.getImageUrl(route.getImages());
        File file = new File(imageUrl);
        if (file.exists()) {
            Picasso.with(this).load(file).placeholder(R.drawable.image_notavailable).into(routeImageView);
        } else {
            Picasso.with(this).load(imageUrl).placeholder(R.drawable.image_notavailable).into(routeImageView);
        }

        updateState();
        updateIcons();
        updateDescription();
    }

    // Button press event listener
    public void shareRoute(View view) {
        if (route == null) {
            return;
        }
        // The subject is share_text2 with its first {NAME_ROUTE} replaced by the route name, the
        // body is share_text3, and the chooser is titled share_text1.
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        String shareText2 = getResources().getString(R.string.share_text2).replaceFirst("\\{NAME_ROUTE\\}", route.getName().getLocalizedValue());
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareText2);
        String shareText3 = getResources().getString(R.string.share_text3);
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText3);
        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_text1)));
    }

    // Button press event listener
    public void installRoute(View view) {
        if (route == null) {
            return;
        }
        // Installing and updating both go through startInstalling.
        getRouteService().startInstalling(route);
    }

    // Button press event listener
    public void uninstallRoute(View view) {
        if (route == null) {
            return;
        }
        // ask user if he wants to delete route
        DialogHelper.confirm(this, getResources().getString(R.string.delete_route_yn), new DialogHelper.SimpleConfirmCallback() {

            @Override
            public void confirm() {
                getRouteService().uninstall(route);
            }
        });
    }

    // Button press event listener
    public void startRoute(View view) {
        if (route == null) {
            return;
        }

        // An installed route opens the activity registered as "onRouteGo" with the route id, or
        // nothing if none is registered; otherwise the same button starts the download.
        if (PackageUtils.isInstalled(route)) {
            Intent intent = ((JimboApplication) getApplication()).getIntentForActivity("onRouteGo");
            if (intent != null) {
                intent.putExtra("nl.solleria.jimbo.route.id", route.getId());
                startActivity(intent);
            }
        } else {
            getRouteService().startInstalling(route);
        }
    }

    // Button press event listener
    public void updateRoute(View view) {
        // Unlike the parameterless updateRoute, which redraws the screen, this overload installs
        // the newer package.
        if (route == null) {
            return;
        }
        getRouteService().startInstalling(route);
    }

    // Button press event listener
    public void colofon(View view) {
        Intent obtainColofonIntent = ((JimboApplication) getApplication()).getIntentForActivity("onColofon");
        startActivity(obtainColofonIntent);
    }

    // Button press event listener
    public void cancelInstall(View view) {
        if (route == null) {
            return;
        }
        // The running install is cancelled only after confirmation.
        DialogHelper.confirm(this, getResources().getString(R.string.cancel_confirmation), new DialogHelper.SimpleConfirmCallback() {
            @Override
            public void confirm() {
                getRouteService().cancel(route);
            }
        });
    }

    // Button press event listener
    public void settings(View view) {
        Intent settingsIntent = ((JimboApplication) getApplication()).getIntentForActivity("onSettings");
        startActivity(settingsIntent);
    }

    // Button press event listener
    public void routeDirections(View view) {
        // The start location is optional, as in the description template.
        if (route == null || route.getStartLocation() == null) {
            return;
        }

        // For example latitude 52.1, longitude 5.1 and the name "Dune Walk" give
        // "geo:0,0?q=52.1,5.1 (Dune Walk)". The 0,0 position with a q query lets the maps app show
        // the labelled point.
        Location startLocation = route.getStartLocation().getLocation();
        // geo URI, so any installed maps app can handle it
        String uri = "geo:0,0?q=" + startLocation.getLat() + "," + startLocation.getLng()
                + " (" + route.getName().getLocalizedValue() + ")";

        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getApplicationContext(),
                    getResources().getText(R.string.msg_error_navigation_intent), Toast.LENGTH_LONG).show();
        }
    }

    public void viewRouteImage(View view) {
        if (route == null) {
            return;
        }
        Intent viewImageIntent = ((JimboApplication) getApplication()).getIntentForActivity("onViewImage");
        // The image viewer gets the same image reference that updateRoute loads, under the extra
        // "source".
        viewImageIntent.putExtra("source", Image.getImageUrl(route.getImages()));
        startActivity(viewImageIntent);
    }

    public void toggleFilter(View view) {
        // Filtering is only offered once the route is installed, since routepoints are only
        // retrieved then.
        if (routepointFilterView == null || !PackageUtils.isInstalled(route)) {
            return;
        }

        // The view is refreshed from the blackboard filter before it is shown, and its visibility
        // flips with each call.
        boolean hideView = routepointFilterView.getVisibility() == View.VISIBLE;
        RoutepointFilter routepointFilter = getRoutepointFilter();
        routepointFilterView.setRoutepointFilter(routepointFilter);
        routepointFilterView.setVisibility(hideView ? View.GONE : View.VISIBLE);
    }

    @Override
    public void back(View view) {
        finish();
    }
}

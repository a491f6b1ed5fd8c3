/*
 * Builds the route detail screen: a layout with a tabbed pager of description pages, a blurred
 * backdrop and two floating buttons, all kept in line with the route's package state. Three
 * blackboard listeners feed it. Route details replace the route, package states update the route's
 * state and refresh the screen, and download progress drives the progress bar. Each listener holds
 * the activity through a WeakReference and returns early once it has been collected, so a
 * registration alone does not keep the activity alive. The buttons and menu items map the route
 * state to the start, install, cancel, update, delete, share and directions actions.
 */
package nl.solleria.jimbo.route.basevariant;

import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;
import java.util.Map;

import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.route.util.GaussianBlurHelper;

public class RouteDetailActivity extends nl.solleria.jimbo.route.activity.RouteDetailActivity {

    protected FloatingActionButton actionButton;
    protected FloatingActionButton updateButton;

    @Override
    protected void initView() {
        setContentView(R.layout.base_route_detail);
        // progressBar, routeDescription and routeImageView are inherited fields; this layout
        // supplies their views.
        progressBar = findViewById(R.id.download_progress_bar);
        routeDescription = findViewById(R.id.routedescription);
        routeImageView = findViewById(R.id.routedetailimage);
        actionButton = findViewById(R.id.fab);
        updateButton = findViewById(R.id.updateFab);
        TabLayout detailTabLayout = findViewById(R.id.detailTabLayout);
        ViewPager detailViewPager = findViewById(R.id.viewpager);
        detailViewPager.setAdapter(new RouteDetailPagerAdapter(getApplicationContext(),
                jimboApplication.getBlackboard()));
        detailTabLayout.setupWithViewPager(detailViewPager);
        // One action per state: start an installed route, install one that is not installed, or
        // cancel a running download. Other states and a null route do nothing.
        actionButton.setOnClickListener(v -> {
            if (route != null) {
                switch (route.getState()) {
                    case INSTALLED:
                        startRoute(null);
                        break;
                    case NOT_INSTALLED:
                        installRoute(null);
                        break;
                    case DOWNLOADING:
                        cancelInstall(null);
                        break;
                    default:
                        break;
                }
            }
        });
        updateButton.setOnClickListener(this::updateRoute);

        GaussianBlurHelper.blurView(this, findViewById(R.id.blurView));
    }

    @Override
    protected void initListeners() {
        addListener("routes.route.details", new RouteDetailsListener(this));
        addListener("package.state-map", new PackageStateListener(this));
        addListener("package.progress-map", new PackageProgressListener(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is stored before updateState runs, so code reading the menu field during that
        // refresh finds it.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.base_route_detail, menu);
        updateState();
        return true;
    }

    @Override
    protected void updateButtons(boolean waiting, boolean updateAvailable, boolean downloading) {
        // The progress bar shows only while downloading. The update button shows only when an
        // update exists and no download runs, so updateAvailable true with downloading true hides
        // it.
        progressBar.setVisibility(downloading ? View.VISIBLE : View.GONE);
        updateButton.setVisibility(updateAvailable && !downloading ? View.VISIBLE : View.GONE);

        if (route != null && route.getState() != null) {
            // Each icon matches the action the click listener performs for the same state.
            switch (route.getState()) {
                case INSTALLED:
                    actionButton.setImageResource(R.drawable.ic_map_white_24dp);
                    break;
                case NOT_INSTALLED:
                    actionButton.setImageResource(R.drawable.ic_update_icon_white);
                    break;
                case DOWNLOADING:
                    actionButton.setImageResource(R.drawable.ic_clear_white_24dp);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void updateMenu(boolean updateAvailable) {
        MenuItem deleteItem = menu.findItem(R.id.menu_route_detail_delete);
        MenuItem updateItem = menu.findItem(R.id.menu_route_detail_download_update);
        // Returns without changes if the inflated menu lacks either item.
        if (deleteItem == null || updateItem == null) {
            return;
        }
        if (route != null && route.getState() != null) {
            switch (route.getState()) {
                case INSTALLED:
                    deleteItem.setVisible(true);
                    if (updateAvailable) {
                        updateItem.setVisible(true);
                    } else {
                        updateItem.setVisible(false);
                    }
                    break;
                case NOT_INSTALLED:
                    updateItem.setVisible(false);
                    deleteItem.setVisible(false);
                    break;
                // DOWNLOADING has no break and falls into INSTALLING, so both items end up hidden.
                case DOWNLOADING:
                    updateItem.setVisible(false);
                case INSTALLING:
                    updateItem.setVisible(false);
                    deleteItem.setVisible(false);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_route_detail_download_update) {
            updateRoute(null);
            return true;
        } else if (item.getItemId() == R.id.menu_route_detail_delete) {
            uninstallRoute(null);
            return true;
        } else if (item.getItemId() == R.id.menu_route_detail_share) {
            shareRoute(null);
            return true;
        } else if (item.getItemId() == R.id.menu_route_detail_directions) {
            routeDirections(null);
            return true;
        } else if (item.getItemId() == R.id.menu_colofon) {
            colofon(null);
            return true;
        } else if (item.getItemId() == R.id.menu_settings) {
            settings(null);
            return true;
        }
        // Unhandled items return false so other handlers can process them.
        return false;
    }

    public static class RouteDetailsListener implements Blackboard.AppStateListener<Route> {

        /**
         * Weak, so the blackboard's registration does not keep a finished activity alive; get()
         * returns null once it has been collected.
         */
        private WeakReference<RouteDetailActivity> activity;

        public RouteDetailsListener(RouteDetailActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void onStateChanged(String key, Route value) {
            if (activity.get() == null) {
                return;
            }
            // Assigns the route directly on the activity and refreshes through updateRoute; an
            // installed route also starts route point retrieval.
            activity.get().route = value;
            activity.get().updateRoute();
            if (nl.solleria.jimbo.objects.Package.PackageUtils.isInstalled(value)) {
                activity.get().getRoutepointService().startRetrievingRoutepoints(value);
            }
        }
    }

    public static class PackageProgressListener implements Blackboard
            .AppStateListener<Map<String, nl.solleria.jimbo.objects.Package.Progress>> {

        private WeakReference<RouteDetailActivity> activity;

        public PackageProgressListener(RouteDetailActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void onStateChanged(String key, Map<String, nl.solleria.jimbo.objects.Package.Progress> value) {
            if (activity.get() == null) {
                return;
            }
            Route route = activity.get().route;
            ProgressBar progressBar = activity.get().progressBar;
            // The map is keyed by route id. Entries for other routes are ignored, as are updates
            // that arrive before the route or the bar exists. For example, totalSize 200 and
            // progress 50 fill a quarter of the bar.
            if (progressBar != null && route != null && value.containsKey(route.getId())) {
                nl.solleria.jimbo.objects.Package.Progress progress = value.get(route.getId());
                progressBar.setMax(progress.totalSize);
                progressBar.setProgress(progress
                        .progress);

            }
        }
    }

    public static class PackageStateListener implements Blackboard
            .AppStateListener<Map<String, nl.solleria.jimbo.objects.Package.State>> {

        private WeakReference<RouteDetailActivity> activity;

        public PackageStateListener(RouteDetailActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void onStateChanged(String key, Map<String, nl.solleria.jimbo.objects.Package.State> value) {
            if (activity.get() == null) {
                return;
            }
            Route route = activity.get().route;
            if (route != null && value.containsKey(route.getId())) {
                // The new state is written into the current route object itself before the screen
                // is refreshed from it.
                route.setState(value.get(route.getId()));
                activity.get().updateState();
            }
        }
    }
}

/*
 * Binds one route to a list-item view. It fills in the name, length, start location, thumbnail and
 * "new" marker, then shows the download, downloaded or update icon, or a progress bar, according
 * to the package state. Blackboard listeners on the package state map and progress map, both keyed
 * by route id, keep the view current as the bound route changes. setView must run before setRoute,
 * because updateState uses the icon views without null checks, and destroy removes the listeners.
 */
package nl.solleria.jimbo.route.view.overlay;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;

import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.objects.Package.PackageUtils;
import nl.solleria.jimbo.objects.Package.Progress;
import nl.solleria.jimbo.objects.Package.State;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.Route;

public class RouteViewHelper {

    protected Blackboard blackboard;
    protected Context context;
    protected View cancelButton;

    protected View update;
    protected View download;
    protected View downloaded;
    protected View newRoute;
    protected ProgressBar progressBar;
    protected TextView routeName;
    protected TextView routeLength;
    protected TextView routeStart;
    protected ImageView thumbnail;

    protected Route route;
    protected Blackboard.AppStateListener stateListener;
    protected Blackboard.AppStateListener progressListener;

    /**
     * Sets up in this order: view lookup first, then listener registration.
     */
    public RouteViewHelper(Context context, View view, Blackboard blackboard) {
        this(context);

        setView(view);
        setBlackboard(blackboard);
    }

    public RouteViewHelper(Context context) {
        this.context = context;
    }

    public void setView(View view) {
        routeName = view.findViewById(R.id.routename);
        routeLength = view.findViewById(R.id.routelength);
        routeStart = view.findViewById(R.id.routeStartLocation);
        thumbnail = view.findViewById(R.id.routethumb);

        update = view.findViewById(R.id.updateRouteIcon);
        download = view.findViewById(R.id.toDownloadRouteIcon);
        downloaded = view.findViewById(R.id.downloadedRouteIcon);
        newRoute = view.findViewById(R.id.newRoute);
        progressBar = view.findViewById(R.id.download_progress_bar_routeitem);
    }

    public void setBlackboard(Blackboard blackboard) {
        // The listeners reach the helper only through this weak reference and never through this,
        // so the blackboard holding the lambdas does not by itself keep the helper alive. Once the
        // helper has been collected, each callback returns early.
        WeakReference<RouteViewHelper> ref = new WeakReference<>(this);
        this.blackboard = blackboard;

        // Each callback receives the whole state map but applies only the entry for the bound
        // route's id. Updates that arrive before setRoute are ignored because route is still null.
        stateListener = blackboard.addAppStateListener("package.state-map" , (Blackboard.AppStateListener<Map<String, State>>) (key, value) -> {
            if (ref.get() == null) return;
            if (ref.get().route != null && value.containsKey(ref.get().route.getId())) {
                State state = value.get(ref.get().route.getId());
                ref.get().updateState(state);
            }
        });

        // Progress is applied only if setView found a progress bar and a route is bound.
        progressListener = blackboard.addAppStateListener("package.progress-map", (Blackboard.AppStateListener<Map<String, Progress>>) (key, value) -> {
            if (ref.get() == null) return;
            if (ref.get().progressBar == null || ref.get().route == null) return;
            if (value.containsKey(ref.get().route.getId())) {
                Progress progress = value.get(ref.get().route.getId());
                ref.get().updateProgress(progress);
            }
        });
    }

    /**
     * route must not be null. The view fields are filled first, and then the route's own current
     * state selects the icons.
     */
    public void setRoute(Route route) {
        this.route = route;
        displayRoute();
        updateState(route.getState());
    }

    public void displayRoute() {
        // The thumbnail string is first tried as a local file path. If a file exists there,
        // Picasso loads it from disk; otherwise the same string is given to Picasso as a URL. The
        // placeholder is shown while the image loads.
        if (thumbnail != null && route.getThumbNailImageUrl() != null) {
            String url = route.getThumbNailImageUrl();
            File file = new File(url);
            if (file.exists()) {
                Picasso.with(context)
                    .load(file)
                    .placeholder(R.drawable.image_notavailable)
                    .into(thumbnail);
            } else {
                Picasso.with(context)
                        .load(url)
                        .placeholder(R.drawable.image_notavailable)
                        .into(thumbnail);
            }
        }

        if (routeName != null && route.getName() != null) {
            routeName.setText(route.getName().getLocalizedValue());
        }

        if (routeLength != null && route.getLengthDescription() != null) {
            routeLength.setText(route.getLengthDescription().getLocalizedValue());
        }

        // When the start location or its name is missing, the text is cleared so that no earlier
        // text stays in the field.
        if (routeStart != null ) {
            if (route.getStartLocation() != null && route.getStartLocation().getName() != null) {
                routeStart.setText(route.getStartLocation().getName());
            } else {
                routeStart.setText("");
            }
        }

        if (newRoute != null) {
            // INVISIBLE hides the marker but keeps its layout space, unlike GONE.
            int visibility = (PackageUtils.isNew(route)) ? View.VISIBLE : View.INVISIBLE;
            newRoute.setVisibility(visibility);
        }
    }



    public void destroy() {
        removeListeners();
    }

    public Route getRoute() {
        return route;
    }

    protected void removeListeners() {
        // Listeners are removed only when the blackboard and both listeners are set; otherwise
        // nothing is removed.
        if (blackboard == null || stateListener == null || progressListener == null) return;

        blackboard.removeAppStateListener(stateListener);
        blackboard.removeAppStateListener(progressListener);
    }

    protected void updateState(State state) {
        // The new state is written back into the route, so the switch below and later reads of the
        // route see it.
        route.setState(state);

        // Every indicator is hidden first, so only the one chosen below is visible. Any state not
        // matched by the switch leaves them all hidden.
        download.setVisibility(View.GONE);
        downloaded.setVisibility(View.GONE);
        update.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        switch (route.getState()) {
            case NOT_INSTALLED : {
                download.setVisibility(View.VISIBLE);
                break;
            }
            case INSTALLED : {
                // For an installed route exactly one icon shows: update when
                // PackageUtils.hasUpdate is true, otherwise downloaded.
                update.setVisibility(PackageUtils.hasUpdate(route) ? View.VISIBLE : View.GONE);
                downloaded.setVisibility(PackageUtils.hasUpdate(route) ? View.GONE : View.VISIBLE);
                break;
            }
            case DOWNLOADING : {
                progressBar.setVisibility(View.VISIBLE);
                break;
            }
            case INSTALLING : {
                progressBar.setVisibility(View.VISIBLE);
                break;
            }
            case UNINSTALLING :
                progressBar.setVisibility(View.VISIBLE);
                break;
        }
    }

    protected void updateProgress(Progress value) {
        // The maximum is set before the progress because ProgressBar clamps progress to its
        // current max. For example, totalSize 200 and progress 50 show as a quarter full.
        progressBar.setMax(value.totalSize);
        progressBar.setProgress(value.progress);
    }

}

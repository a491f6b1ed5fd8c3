/*
 * On startup it gets or creates the RouteService from the services registry and deletes data kept
 * for version "2.2.6". It then listens for route sync status and starts updating routes from
 * online. The splash counts services as ready only when the inherited finishedRoutes flag is true.
 */
package nl.solleria.jimbo.route.basevariant;

import nl.solleria.jimbo.route.services.RouteService;

public class SplashActivity extends nl.solleria.jimbo.route.activity.SplashActivity {

    private static String TAG = "jimbo." + SplashActivity.class.getSimpleName();
    @Override
    protected void startupServices() {
        RouteService routeService = app.getServicesRegistry().getOrCreateService(RouteService.class.getSimpleName(), RouteService.class);

        routeService.deleteForVersion(this, "2.2.6");
        // The listener is registered before updating starts, so a sync status posted as soon as
        // the sync begins still reaches it.
        addListener("routes.sync-status", routeSyncStatusListener);
        routeService.startUpdatingFromOnline();

    }

    @Override
    protected boolean areServicesInitialized() {
        return finishedRoutes;
    }
}

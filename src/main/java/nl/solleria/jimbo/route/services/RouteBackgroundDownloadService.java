/*
 * Specialises the package download service for routes. It takes the shared RouteService from the
 * application's service registry. For each intent it requests the route's details by the id in the
 * intent data, records a route that comes back as installing and passes errors to the base error
 * handler. It then continues with the base download.
 */
package nl.solleria.jimbo.route.services;

import android.content.Intent;

import nl.solleria.jimbo.application.JimboApplication;
import nl.solleria.jimbo.client.ResultCallbackLight;
import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.services.PackageDownloadService;
import nl.solleria.jimbo.services.PackageService;

/**
 * {@link PackageDownloadService} subclass that works specifically for
 * downloading {@link Route routes} from the server.
 *
 */

public class RouteBackgroundDownloadService extends PackageDownloadService {

    @Override
    protected PackageService getOrCreatePackageService() {
        // Asks the registry for the service by name and class, and download later casts
        // packageService back to RouteService.
        return ((JimboApplication) getApplication())
                .getServicesRegistry().getOrCreateService("RouteService", RouteService.class);
    }

    @Override
    protected void download(Intent intent, final String intentName) {
        // The intent's data string is taken as the route id and also used to report errors, since
        // no Route exists if the fetch fails.
        final String routeId = intent.getDataString();
        ((RouteService) packageService).startRetrievingRouteDetailsFromOnline(routeId,
                new ResultCallbackLight<Route>() {
                    @Override
                    public void processResult(Route route) {
                        // register the route as being installed
                        installingPackages.put(route.getId(), route);
                    }

                    @Override
                    public void processError(Exception pError) {
                        handleError(routeId, pError);
                    }
                });
        // The base download runs right after the details request is started, not from inside the
        // callback.
        super.download(intent, intentName);
    }
}

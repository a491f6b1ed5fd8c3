/*
 * Fetches the list of offline packages and feeds it to the package machinery inherited from
 * PackageService. Setup happens in initialize: it sets the auto-update preference key and turns on
 * auto-install. If the configuration has both a package URL and a local file, it builds an HTTP
 * client and a local client and starts one asynchronous online retrieval. That retrieval's
 * callbacks publish the sync state and the package list on the application blackboard, then hand
 * the list to startAutoUpdates. Downloads go through OfflinePackageDownloadService, which resolves
 * this same service from the registry by its name.
 */
package nl.solleria.jimbo.services;

import android.app.Application;
import android.app.PendingIntent;
import android.os.AsyncTask;
import android.util.Log;

import java.util.List;

import nl.solleria.jimbo.client.GetListParallelTask;
import nl.solleria.jimbo.client.ResultsCallBack;
import nl.solleria.jimbo.objects.OfflinePackage;

/**
 * Keeps track of the {@link OfflinePackage} instances that are available online as well as
 * notifying the {@link OfflinePackageDownloadService} whenever an instance is available to be
 * downloaded.
 *
 */
public class OfflinePackageService extends PackageService<OfflinePackage,PackageFilter> implements Service {

    public static final String OFFLINE_PACKAGES = "offline_packages.packages";
    public static final String OFFLINE_PACKAGES_SYNC_STATE = "offline_packages.package-sync-state";
    public static final String OFFLINE_PACKAGES_FILE = "OFFLINE_PACKAGES_FILE";
    public static final String OFFLINE_PACKAGE_URL = "OFFLINE_PACKAGE_URL";
    public static final String name = "OfflinePackageService";

    protected GetListParallelTask<PackageFilter, List<OfflinePackage>> onlineRetrievalTask;

    @Override
    public void initialize(Application application) {
        super.initialize(application);
        autoUpdatePreferenceKey = "AUTO_UPDATE_OFFLINE_PACKAGES";
        shouldAutoInstall = true;
        ConfigurationService configurationService = this.application.getServicesRegistry().getOrCreateService("ConfigurationService", ConfigurationService.class);
        // Both keys are required; with either one missing, no clients are created and no online
        // retrieval starts.
        if (configurationService.hasKey(OFFLINE_PACKAGE_URL) && configurationService.hasKey(OFFLINE_PACKAGES_FILE)) {
            createHttpClient(configurationService.getAsString(OFFLINE_PACKAGE_URL));
            createLocalClient(configurationService.getAsString(OFFLINE_PACKAGES_FILE));

            startUpdatingFromOnline();
        }
    }

    @Override
    protected Class getDownloadServiceClass() {
        return OfflinePackageDownloadService.class;
    }

    @Override
    protected Class<OfflinePackage> getImplementingClass() {
        return OfflinePackage.class;
    }

    @Override
    protected boolean hasNotifications(String packageId) {
        // A package id has notifications only when it resolves to a known package, so unknown ids
        // return false.
        return getPackageFromId(packageId) != null;
    }


    @Override
    protected int getNotificationId(String packageId) {
        // Every package id gets the same fixed notification id.
        return 43;
    }


    @Override
    protected PendingIntent getNotificationIntent(String packageId) {
        return null;
    }

    public void startUpdatingFromOnline() {
        // A new retrieval starts only if there has never been one or the previous task has
        // finished; calls made while one is pending or running do nothing.
        if (onlineRetrievalTask == null || onlineRetrievalTask.getStatus() == AsyncTask.Status.FINISHED) {
            PackageFilter packageFilter = new PackageFilter();
            // The cast unboxes TEST_MODE, so the blackboard must already hold a Boolean there or
            // this throws; TEST_MODE true gives a non-live filter and false a live one.
            packageFilter.setLive(!(Boolean) application.getBlackboard().getVariable("TEST_MODE"));
            onlineRetrievalTask = getListAsync(packageFilter, new ResultsCallBack<List<OfflinePackage>>() {
                @Override
                public void processResults(List<OfflinePackage> results) {
                    // The list is published before auto-updates begin, so anything reading
                    // OFFLINE_PACKAGES sees the same list that startAutoUpdates receives.
                    application.getBlackboard().putVariable(OFFLINE_PACKAGES, results);
                    startAutoUpdates(results);
                }

                @Override
                public void processError(Exception exception) {
                    Log.e(PackageService.TAG, "Error retrieving list", exception);
                    // On failure only the error state is recorded; OFFLINE_PACKAGES keeps whatever
                    // value it had before.
                    application.getBlackboard().putVariable(OFFLINE_PACKAGES_SYNC_STATE, SyncStatus.error);
                }

                @Override
                public void onStart() {
                    application.getBlackboard().putVariable(OFFLINE_PACKAGES_SYNC_STATE, SyncStatus.start);
                }

                @Override
                public void onEnd() {
                    application.getBlackboard().putVariable(OFFLINE_PACKAGES_SYNC_STATE, SyncStatus.finish);
                }
            });
        }
    }

    @Override
    public String getName() {
        return name;
    }
}

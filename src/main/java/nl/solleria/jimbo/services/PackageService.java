/*
 * Manages a list of downloadable packages that is merged from a remote HTTP source and a local
 * JSON file, and drives each package through download, unpacking, installation and removal on
 * disk. State and progress changes are sent as local broadcasts; this class's own receivers copy
 * them into two maps on the application blackboard and update a system notification.
 * startInstalling launches the download service class supplied by the subclass with the package id
 * as intent data, and a download service such as PackageDownloadService calls back preInstall,
 * install, postInstall, cleanUp and onError. Under localStorage a package is unpacked into
 * "<id>.installation" and, once installed, lives in "<id>". The blockNotifications set is locked
 * whenever a notification is sent.
 */
package nl.solleria.jimbo.services;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.solleria.common.R;
import nl.solleria.jimbo.application.JimboApplication;
import nl.solleria.jimbo.client.AnyObjectResponseJsonHandler;
import nl.solleria.jimbo.client.BaseHttpClient;
import nl.solleria.jimbo.client.BaseInputHandler;
import nl.solleria.jimbo.client.ListDataProvider;
import nl.solleria.jimbo.client.LocalFileClient;
import nl.solleria.jimbo.client.ObjectDataProvider;
import nl.solleria.jimbo.objects.JsonListSerializable;
import nl.solleria.jimbo.objects.Package;
import nl.solleria.jimbo.objects.Package.State;
import nl.solleria.jimbo.util.FileUtils;
import nl.solleria.jimbo.util.ToastFactory;

public abstract class PackageService<PackageType extends Package & JsonListSerializable<PackageType>,
        PackageFilterType extends FilterWithHttpSupport>
        extends OnAndOfflineListService<List<PackageType>, PackageFilterType>
        implements Service {

    /**
     * Configuration key whose value is the package storage path, relative to the app's files dir.
     */
    public static final String OFFLINE_PACKAGES_BASE_PATH = "OFFLINE_PACKAGES_BASE_PATH";
    /**
     * Blackboard keys for the maps from package id to its last broadcast Progress and State.
     */
    public static final String PACKAGE_PROGRESS_MAP = "package.progress-map";
    public static final String PACKAGE_STATE_MAP = "package.state-map";
    protected static String TAG = "package_service";
    protected JimboApplication application;
    protected File localStorage;
    protected String localSource;
    protected BroadcastReceiver packageProgressReceiver, packageStateReceiver;
    /**
     * These three tag names are passed both to the remote and local readers and to the local
     * writer, so what store writes, the local client can read back.
     */
    protected String metaTag = "meta";
    protected String objectsTag = "objects";
    protected String objectTag = "object";
    /**
     * A null key means auto update is not supported; otherwise it names the boolean preference
     * that shouldAutoUpdate and setAutoUpdate use.
     */
    protected String autoUpdatePreferenceKey = null;
    /**
     * When true, startAutoUpdates also installs packages that are not installed yet, not only
     * updates installed ones.
     */
    protected boolean shouldAutoInstall = false;

    /**
     * Ids of packages whose notifications are suppressed, to prevent duplicate notifications
     */
    protected final Set<String> blockNotifications = new HashSet<>();

    /**
     * Must run before the other methods: it sets application and localStorage, which nearly every
     * method uses, and registers the broadcast receivers.
     */
    @Override
    public void initialize(Application app) {
        this.application = ((JimboApplication) app);
        ConfigurationService configService =
                application.getServicesRegistry().getOrCreateService(
                "ConfigurationService", ConfigurationService.class);
        String relativePath = configService.getAsString(OFFLINE_PACKAGES_BASE_PATH);
        this.localStorage = new File(app.getFilesDir(), relativePath);
        // mkdirs is only tried when the dir is missing; a failure does not stop initialization, it
        // only puts the error text on the blackboard.
        if (!localStorage.exists() && !localStorage.mkdirs()) {
            application.getBlackboard().putVariable("application.error",
                    app.getString(R.string.initialisation_error));
        }
        // Listen for progress and state changes
        startListening();
    }

    protected void createHttpClient(String baseUri) {
        setHttpClient(new PackageHttpClient(baseUri));
    }

    protected void createLocalClient(String source) {
        setLocalClient(new LocalPackageClient(application, source));
    }

    protected void startListening() {
        // Stores the broadcast state under the package id in the blackboard state map, which
        // startListening creates before registering, then refreshes the notification as 1 of 1.
        packageStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String packageId = intent.getStringExtra("nl.solleria.jimbo.download.EXTRA_ID");
                // The extra is put as a State by setAndBroadcastState, so this cast holds for
                // broadcasts from that method.
                State state = (State) intent.getExtras().get("nl.solleria.jimbo.package.EXTRA_STATE");
                Map<String, State> stateMap = (Map<String, Package.State>) application.getBlackboard().getVariable(PACKAGE_STATE_MAP);
                stateMap.put(packageId, state);
                application.getBlackboard().putVariable(PACKAGE_STATE_MAP, stateMap);
                synchronized (blockNotifications) {
                    sendNotificationIfNeeded(packageId, false, 1, 1);
                }
            }
        };

        packageProgressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String packageId = intent.getStringExtra("nl.solleria.jimbo.download.EXTRA_ID");
                int progress = intent.getIntExtra("nl.solleria.jimbo.download.EXTRA_PROGRESS", 0);
                // A missing total defaults to 1 and a missing progress to 0.
                int total = intent.getIntExtra("nl.solleria.jimbo.download.EXTRA_TOTAL", 1);
                Package.Progress theProgress = new Package.Progress(progress, total);
                Map<String, Package.Progress> progressMap = (Map<String, Package.Progress>) application.getBlackboard().getVariable(PackageService.PACKAGE_PROGRESS_MAP);
                progressMap.put(packageId, theProgress);
                application.getBlackboard().putVariable(PackageService.PACKAGE_PROGRESS_MAP, progressMap);
                synchronized (blockNotifications) {
                    sendNotificationIfNeeded(packageId, false, total, progress);
                }
            }
        };

        // Both maps are created here, so the receivers find them; calling startListening again
        // would replace them with empty maps.
        application.getBlackboard().putVariable(PackageService.PACKAGE_PROGRESS_MAP, new HashMap<String, Package.Progress>());
        application.getBlackboard().putVariable(PackageService.PACKAGE_STATE_MAP, new HashMap<String, Package.State>());

        // These action strings must match the ones used in setAndBroadcastState and
        // reportProgress; LocalBroadcastManager delivers only within this app's process.
        IntentFilter stateFilter = new IntentFilter("nl.solleria.jimbo.package.STATE_CHANGE");
        LocalBroadcastManager.getInstance(application).registerReceiver(packageStateReceiver, stateFilter);
        IntentFilter progressFilter = new IntentFilter("nl.solleria.jimbo.download.PROGRESS");
        LocalBroadcastManager.getInstance(application).registerReceiver(packageProgressReceiver, progressFilter);
    }

    @Override
    public void destroy() {
        LocalBroadcastManager.getInstance(application).unregisterReceiver(packageStateReceiver);
        LocalBroadcastManager.getInstance(application).unregisterReceiver(packageProgressReceiver);
    }

    /**
     * Notifies only when the subclass enables notifications for this id and the id is not blocked.
     * An error notification blocks the id until startInstalling or cancel clears or sets it again,
     * so later state or progress broadcasts for it cannot replace the error; the lock is
     * reentrant, so callers that already hold it can call this.
     */
    protected void sendNotificationIfNeeded(String packageId, boolean error, int total, int progress) {
        synchronized (blockNotifications) {
            if (hasNotifications(packageId) && !blockNotifications.contains(packageId)) {
                NotificationManager mNotifyMgr =
                        (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder mBuilder = buildNotification(application, error, total, progress, packageId);
                if (mBuilder != null) {
                    // The id from getNotificationId is reused for every update, so one package
                    // keeps one notification that is replaced each time.
                    mNotifyMgr.notify(getNotificationId(packageId), mBuilder.build());
                }
                if (error) {
                    blockNotifications.add(packageId);
                }
            }
        }
    }

    /**
     * Sets the default title, package name and icon, then picks a title by case: isInstalled is
     * checked first, so for an installed package the complete title wins even when error is true;
     * error gets the error title; otherwise a determinate bar shows progress of total, and
     * setProgress(0, 0, false) removes the bar in the other two cases.
     */
    protected NotificationCompat.Builder buildNotification(
            JimboApplication application, boolean error, int total,
            int progress, String packageId) {
        PackageType pack = getPackageFromId(packageId);
        Log.d(TAG, "Building notification for " + pack + " (" + ((float) progress) / total);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(application, "routePointNotification");

        mBuilder.setContentTitle(application.getString(R.string.package_download_notification_title))
                .setContentText(getPackageFromId(packageId).getName().getLocalizedValue())
                .setSmallIcon(R.drawable.ic_file_download_black_24dp)
                .setAutoCancel(true);
        if (getNotificationIntent(packageId) != null) {
            mBuilder.setContentIntent(getNotificationIntent(packageId));
        }

        if (Package.PackageUtils.isInstalled(pack)) {
            mBuilder.setContentTitle(application
                    .getString(R.string.package_download_notification_complete))
                    .setProgress(0, 0, false);
        } else if (error) {
            mBuilder.setContentTitle(application.getString(R.string.package_download_error))
                    .setProgress(0, 0, false);
        } else {
            mBuilder.setProgress(total, progress, false);
        }
        return mBuilder;
    }

    protected abstract boolean hasNotifications(String packageId);

    protected abstract int getNotificationId(String packageId);

    protected abstract PendingIntent getNotificationIntent(String packageId);

    public List<PackageType> getPackages() {
        // Returns the results field itself, so callers see and change the same list that
        // getPackageFromId and store use.
        return results;
    }

    /**
     * The remote list is the base. A remote entry that is also in the local list (matched by
     * equals) takes the local installed meta, but only if the local copy is installed. With no
     * remote results, the local list is returned as is.
     */
    @Override
    public List<PackageType> combine(List<PackageType> localResults, List<PackageType> remoteResults) {
        if (remoteResults == null) {
            return localResults;
        }
        // For example remote [A, B] and local [B installed] give [A, B] where B carries the local
        // installed meta; remote entries are changed in place, and contains and indexOf match by
        // equals.
        List<PackageType> combined = new ArrayList<>(remoteResults);
        for (PackageType result : remoteResults) {
            if (localResults != null && localResults.contains(result)) {
                Package localVersion = localResults.get(localResults.indexOf(result));
                if (Package.PackageUtils.isInstalled(localVersion)) {
                    result.setInstalledMeta(localVersion.getInstalledMeta());
                    combined.set(combined.indexOf(result), result);
                }
            }
        }
        return combined;
    }

    @Override
    public void store(List<PackageType> results, PackageFilterType query) {
        // The query is not used; the whole list is written through the local client, and the cast
        // needs the local client to be the one createLocalClient sets.
        LocalPackageClient client = (LocalPackageClient) getLocalClient();
        client.store(results, localSource);
    }

    public boolean hasNewOrUpdatedPackages(List<PackageType> packages) {
        boolean hasNewOrUpdated = false;
        for (PackageType thePackage : packages) {
            // ORs over every package, so one new or updatable package is enough; an empty list
            // gives false.
            hasNewOrUpdated |= Package.PackageUtils.isNew(thePackage) || Package.PackageUtils.hasUpdate(thePackage);
        }
        return hasNewOrUpdated;
    }

    public int packagesInstalled(List<PackageType> packages) {
        int installed = 0;
        for (PackageType aPackage : packages) {
            // Counts packages with a non-null installed meta, for example three packages with one
            // installed meta give 1.
            installed += aPackage.getInstalledMeta() != null ? 1 : 0;
        }
        return installed;
    }

    /**
     * Linear search of results by id; returns the first match, or null when none matches.
     */
    public PackageType getPackageFromId(String uid) {
        for (PackageType pack : results) {
            if (pack.getId().equals(uid)) {
                return pack;
            }
        }
        return null;
    }

    public File getPackageInstallPath(PackageType pack) {
        // For id "abc" this is localStorage/abc.installation, while the installed package lives in
        // localStorage/abc, which getPackagePath gives.
        return new File(localStorage, pack.getId() + ".installation");
    }

    public File getPackagePath(String uid) {
        return new File(localStorage, uid);
    }

    protected abstract Class getDownloadServiceClass();

    /**
     * Unblocks notifications for the id so the new run can show them, marks the package
     * DOWNLOADING, and starts the download service with the id as intent data, which that service
     * reads back through getDataString.
     */
    public void startInstalling(PackageType installPackage) {
        blockNotifications.remove(installPackage.getId());
        setAndBroadcastState(installPackage, Package.State.DOWNLOADING);
        Intent downloadIntent = new Intent(application, getDownloadServiceClass());
        downloadIntent.setData(Uri.parse(installPackage.getId()));
        application.startService(downloadIntent);
    }

    public void startInstalling(List<PackageType> packagesToInstall) {
        for (PackageType packVersion : packagesToInstall) {
            startInstalling(packVersion);
        }
    }

    public void cancel(PackageType pack) {
        // Tells the download service to cancel, then removes the notification and blocks further
        // ones, so progress broadcasts still in flight do not show it again.
        BackgroundDownloadService.broadcastCancel(application, pack.getId());
        if (hasNotifications(pack.getId())) {
            NotificationManager mNotifyMgr = (NotificationManager)
                    application.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.cancel(getNotificationId(pack.getId()));
            blockNotifications.add(pack.getId());
        }
    }

    /**
     * Unzips into the installation dir and broadcasts INSTALLING with that dir as location; any
     * failure is logged and rethrown unchecked, so the caller's error handling takes over.
     */
    public void preInstall(PackageType pack, File downloadedFile) {
        try {
            File installationDir = getPackageInstallPath(pack);
            FileUtils.unzip(downloadedFile, installationDir);
            // All good, set state to installing
            setAndBroadcastState(pack, State.INSTALLING, installationDir.getAbsolutePath());

        } catch (Exception e) {
            Log.e(TAG, "error during preInstall", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * The order matters: the dir move comes first, so a failed rename throws before the package
     * gets its installed meta, is stored or is broadcast INSTALLED. Copying meta into installed
     * meta records the version just installed, and the whole results list is then written locally.
     */
    public void install(PackageType pack) {
        String installPath = getPackageInstallPath(pack).getAbsolutePath();
        cleanUpAfterInstall(pack, installPath);
        pack.setInstalledMeta(pack.getMeta());
        store(results, null);
        setAndBroadcastState(pack, State.INSTALLED);
    }

    /**
     * Replaces the package dir with the installation dir that is left after unpacking.
     * @param pack the installed package
     * @param installPath path of the installation dir
     */
    protected void cleanUpAfterInstall(PackageType pack, String installPath) {
        File installingDir = new File(installPath);
        File packageDir = new File(localStorage, pack.getId());
        // The old package dir is deleted first, so the installation dir can be renamed to its
        // name. A failed rename stops the install before the package is recorded as installed.
        FileUtils.deleteRecursively(packageDir);
        if (!installingDir.renameTo(packageDir)) {
            throw new RuntimeException("Failed to move installation dir " + installingDir + " to " + packageDir);
        }
        Log.d(TAG, "Moved installation dir " + installingDir + " to " + packageDir);
    }

    /**
     * Deletes only the given dir; the one-argument form below passes the installation dir, so an
     * installed package dir is left alone.
     */
    public void cleanUp(PackageType pack, String installPath) {
        File installDir = new File(installPath);
        FileUtils.deleteRecursively(installDir);
        Log.d(TAG, "Cleaned up installation dir " + installPath + " for package " + pack);
    }

    public void cleanUp(PackageType pack) {
        cleanUp(pack, getPackageInstallPath(pack).getAbsolutePath());
    }

    public void postInstall(PackageType pack) {
        // Sends 100 of 100 so the progress map and notification reach the end after the download
        // service's scaled 90 percent; the state was already set to INSTALLED by install.
        reportProgress(pack.getId(), 100, 100);
        setAndBroadcastState(pack, State.INSTALLED);
    }

    public void preUninstall(PackageType pack) {
        setAndBroadcastState(pack, State.UNINSTALLING);
    }

    /**
     * Deletes the installed package dir, clears the installed meta, broadcasts NOT_INSTALLED and
     * then writes the whole list locally.
     */
    public void uninstall(PackageType pack) {
        FileUtils.deleteRecursively(new File(localStorage, pack.getId()));
        pack.setInstalledMeta(null);
        setAndBroadcastState(pack, State.NOT_INSTALLED);
        store(results, null);
    }

    public void postUninstall(PackageType pack) {

    }

    public void setAndBroadcastState(PackageType pack,
                                     State state) {
        setAndBroadcastState(pack, state, null);
    }

    /**
     * Sets the state on the package object first, then broadcasts it; location is null except for
     * INSTALLING from preInstall.
     */
    public void setAndBroadcastState(PackageType pack,
                                     State state, String location) {
        Log.d(TAG, "Broadcasting state change message: " +
                pack.getId() + ", " + state +
                (location != null ? ", @" + location : ""));
        pack.setState(state);
        Intent stateIntent = new Intent("nl.solleria.jimbo.package.STATE_CHANGE")
                .putExtra("nl.solleria.jimbo.download.EXTRA_ID", pack.getId())
                .putExtra("nl.solleria.jimbo.package.EXTRA_LOCATION", location)
                .putExtra("nl.solleria.jimbo.package.EXTRA_STATE", state);
        LocalBroadcastManager.getInstance(application).sendBroadcast(stateIntent);
    }

    public void reportProgress(String id, int progress, int total) {
        // Only broadcasts; the package object is not changed, and packageProgressReceiver stores
        // the value and updates the notification.
        Intent progressIntent = new Intent("nl.solleria.jimbo.download.PROGRESS")
                .putExtra("nl.solleria.jimbo.download.EXTRA_PROGRESS", progress)
                .putExtra("nl.solleria.jimbo.download.EXTRA_TOTAL", total)
                .putExtra("nl.solleria.jimbo.download.EXTRA_ID", id);
        LocalBroadcastManager.getInstance(application).sendBroadcast(progressIntent);
    }

    public void onError(PackageType pack, Exception e) {
        // Shows a toast and an error notification; the error flag makes sendNotificationIfNeeded
        // block later notifications for this id.
        synchronized (blockNotifications) {
            ToastFactory.makeText(application,
                    application.getText(R.string.package_download_error),
                    Toast.LENGTH_LONG);
            sendNotificationIfNeeded(pack.getId(), true, 1, 1);
        }
    }

    public File getLocalStorage() {
        return localStorage;
    }

    /**
     * Fetches one package from baseUri: process makes a new instance of the implementing class,
     * which needs a no-argument constructor, fills it with fromJson, and wraps any failure as an
     * IOException.
     */
    public class SinglePackageHttpClient extends BaseHttpClient implements ObjectDataProvider<PackageType, Void>, BaseInputHandler<PackageType> {

        protected String baseUri;

        public SinglePackageHttpClient(String baseUri) {
            this.baseUri = baseUri;
        }

        @Override
        public PackageType process(InputStream response) throws IOException {

            try {
                PackageType pack = getImplementingClass().newInstance();
                return pack.fromJson(new JsonReader(new InputStreamReader(response)));
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        @Override
        public PackageType getObject(Void param) {
            return getAndProcessData(baseUri, this);
        }
    }

    /**
     * Builds the request URL from the filter and reads the list found under the meta, objects and
     * object tags.
     */
    private class PackageHttpClient extends BaseHttpClient implements ListDataProvider<List<PackageType>, PackageFilterType> {

        protected String baseUri;

        PackageHttpClient(String baseUri) {
            this.baseUri = baseUri;
        }

        @Override
        public List<PackageType> getList(PackageFilterType filter) {
            String requestUrl = new FilterQueryBuilder<PackageFilterType>(baseUri, filter).buildRequestURL();
            return getAndProcessData(requestUrl, new AnyObjectResponseJsonHandler.AnyObjectSearchResultsJsonHandler<PackageType>(
                    getImplementingClass(), metaTag, objectsTag, objectTag))
                    .getList();
        }
    }

    /**
     * Reads and writes the package list in the same tag layout as the remote data; any failure is
     * rethrown unchecked.
     */
    private class LocalPackageClient extends LocalFileClient implements ListDataProvider<List<PackageType>, PackageFilterType> {

        LocalPackageClient(Context context, String source) {
            super(context, source);
        }

        @Override
        public List<PackageType> getList(PackageFilterType filter) {
            try {
                return getAndProcessData(
                        new AnyObjectResponseJsonHandler.AnyObjectSearchResultsJsonHandler<PackageType>(
                                getImplementingClass(), metaTag, objectsTag, objectTag)).getList();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        void store(List<PackageType> packages, String source) {
            try {
                writeData(new AnyObjectResponseJsonHandler.AnyObjectJsonWriter<PackageType>(metaTag, objectsTag, objectTag), packages);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected abstract Class<PackageType> getImplementingClass();

    public boolean supportsAutoUpdate() {
        // Auto update is supported only when a preference key has been set.
        return this.autoUpdatePreferenceKey != null;
    }

    public boolean shouldAutoUpdate() {
        // Defaults to auto update when the preference is not set.
        return application.getSharedPreferences().getBoolean(this.autoUpdatePreferenceKey, true);
    }

    public void setAutoUpdate(boolean autoUpdate) {
        if (supportsAutoUpdate()) {
            SharedPreferences.Editor editor = application.getSharedPreferences().edit();
            editor.putBoolean(this.autoUpdatePreferenceKey, autoUpdate);
            editor.apply();
            Log.d(TAG, "Auto update set to " + autoUpdate);
        } else {
            Log.d(TAG, "Auto updates not supported");
        }
    }

    /**
     * Runs only on Wi-Fi with a key set and the preference on, which is the default; then each
     * package that has an update, or that is not installed while shouldAutoInstall is true, starts
     * installing.
     */
    public void startAutoUpdates(List<PackageType> packages) {
        //Do updates.
        if (application.connectedToWifi() && this.supportsAutoUpdate() && this.shouldAutoUpdate()) {
            Log.d(TAG, "Performing auto updates.");
            for (PackageType pack : packages) {
                if (Package.PackageUtils.hasUpdate(pack) || (this.shouldAutoInstall && !Package.PackageUtils.isInstalled(pack))) {
                    Log.d(TAG, "Installing/updating: " + pack);
                    this.startInstalling(pack);
                }
            }
        }
    }
}

/*
 * Adapts a generic background download flow to packages: each intent's data string is a package
 * id, which is resolved through a PackageService, and that package's data links become the URLs to
 * download. The service is fetched at the start of every onHandleIntent, before the superclass
 * runs the download, so every hook below relies on it being set. Downloaded files go to the
 * service's preInstall, and postDownload runs install and postInstall. installingPackages caches
 * lookups by id while a package is in progress, and the entry is dropped when the install finishes
 * or is cancelled. Download progress is scaled to reach only 90 percent, and the service's
 * postInstall later reports 100.
 */
package nl.solleria.jimbo.services;

import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nl.solleria.jimbo.objects.DataLink;
import nl.solleria.jimbo.objects.Package;

public abstract class PackageDownloadService extends BackgroundDownloadService {

    protected PackageService packageService;
    /**
     * Maps package id to the package being handled; getPackage fills it and postDownload,
     * handleCancel and handleError update or clear entries for an id.
     */
    protected HashMap<String, Package> installingPackages = new HashMap<>();

    @Override
    protected void onHandleIntent(Intent intent) {
        this.packageService = getOrCreatePackageService();
        super.onHandleIntent(intent);
    }

    /**
     * Get or create the service that manages the packages handled by this download service.
     * See implementations of this abstract method
     * @return A {@linkplain PackageService} object
     */
    protected abstract PackageService getOrCreatePackageService();

    /**
     * Returns the cached package for the id, otherwise asks packageService, which searches its
     * current results, and caches that answer; the result is null when no package has the id.
     */
    protected Package getPackage(String id) {
        Package pack = installingPackages.get(id);
        if (pack == null) {
            pack = packageService.getPackageFromId(id);
            installingPackages.put(id, pack);
        }
        return pack;
    }

    @Override
    public List<URL> getURLs(Intent intent) {
        List<URL> urls = new ArrayList<>();
        // The data string is the package id, as PackageService.startInstalling puts it in the
        // intent; an unknown id gives an empty URL list.
        Package pack = getPackage(intent.getDataString());
        if (pack != null) {
            for (DataLink link : pack.getDataLinks()) {
                String href = link.getHref();
                try {
                    urls.add(new URL(href));
                } catch (MalformedURLException e) {
                    Log.e(TAG, "Malformed url, ignored: " + href, e);
                }
            }
        }
        return urls;
    }

    @Override
    protected void handleError(String intentDataString, Exception e) {
        Log.e(TAG, "Error downloading package " + intentDataString, e);
        downloads.put(intentDataString, false);
        Package pack = packageService.getPackageFromId(intentDataString);
        installingPackages.put(intentDataString, pack);
        handleCancel(intentDataString);
        packageService.onError(pack, e);
    }

    @Override
    protected void handleCancel(String intentDataString) {
        Package pack = getPackage(intentDataString);
        if (pack != null) {
            // Read before cleanUp, which deletes only the installation dir, so the state falls
            // back to INSTALLED when the package was already installed and to NOT_INSTALLED
            // otherwise.
            boolean installed = Package.PackageUtils.isInstalled(pack);
            packageService.cleanUp(pack);
            packageService.setAndBroadcastState(pack, installed ? Package.State.INSTALLED : Package.State.NOT_INSTALLED);
            installingPackages.remove(intentDataString);
        } else {
            Log.w(TAG, "Could not find package with id " + intentDataString);
        }
        downloads.put(intentDataString, false);
    }

    @Override
    protected void reportProgress(String dataString, int progress, int total) {
        // Leaves the last tenth for the install step, for example 50 of 100 is reported as 45 of
        // 100; the int cast truncates, so 99 of 100 becomes 89.
        super.reportProgress(dataString, (int) (progress * 0.9), total);
    }

    @Override
    protected void preDownload(String dataString) {
        Package pack = getPackage(dataString);
        if (pack != null) {
            packageService.setAndBroadcastState(pack, Package.State.DOWNLOADING);
        } else {
            Log.w(TAG, "Could not find package with id " + dataString);
        }
    }

    @Override
    protected void handleDownloadedFile(String dataString, File file) {
        // Unpack the downloaded file into the installation dir of the package
        Package pack = getPackage(dataString);
        if (pack != null) {
            packageService.preInstall(pack, file);
        } else {
            Log.w(TAG, "Could not find package with id " + dataString);
        }
    }

    @Override
    protected void postDownload(String dataString) {
        // Any exception from install, such as a failed directory rename, skips postInstall and
        // goes to handleError; both calls use getPackage, so they run before finally drops the
        // cache entry.
        try {
            packageService.install(getPackage(dataString));
            // Only after an install that did not fail
            packageService.postInstall(getPackage(dataString));
        } catch (Exception e) {
            Log.e(TAG, "Error during package install", e);
            handleError(dataString, e);
        } finally {
            installingPackages.remove(dataString);
        }
    }
}

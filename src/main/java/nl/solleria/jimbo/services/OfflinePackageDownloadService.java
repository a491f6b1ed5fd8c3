package nl.solleria.jimbo.services;

import nl.solleria.jimbo.application.JimboApplication;

/**
 * Service that downloads and installs offline package instances when they are available.
 *
 */
public class OfflinePackageDownloadService extends PackageDownloadService {

    /**
     * Uses the offline package service from the registry, creating it if it is not yet registered.
     */
    @Override
    protected PackageService getOrCreatePackageService() {
        return ((JimboApplication) getApplication()).getServicesRegistry().getOrCreateService(OfflinePackageService.name, OfflinePackageService.class);
    }
}

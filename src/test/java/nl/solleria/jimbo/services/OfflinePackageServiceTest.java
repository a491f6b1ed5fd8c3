/*
 * Runs the offline package flow end to end against the route server. Creating the service syncs
 * the package list onto the blackboard and reports start and then finish to a state listener.
 * Installing the first package runs the download service. The test then checks the blackboard
 * state map, the unpacked files, the completion notification and the package list stored on disk.
 */
package nl.solleria.jimbo.services;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import nl.solleria.jimbo.RouteServerRule;
import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.objects.OfflinePackage;
import nl.solleria.jimbo.objects.Package;
import nl.solleria.jimbo.route.R;

import static nl.solleria.jimbo.RouteServerRule.app;
import static nl.solleria.jimbo.RouteServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OfflinePackageServiceTest {

    @Rule
    public RouteServerRule server = new RouteServerRule();

    @Test
    public void syncsAndInstallsTheOfflinePackage() throws Exception {
        Blackboard blackboard = RouteServerRule.blackboard();
        List<Object> syncStates = new ArrayList<>();
        // Registered before the service is created, so neither sync state can be missed.
        blackboard.addAppStateListener(OfflinePackageService.OFFLINE_PACKAGES_SYNC_STATE, (key, value) -> syncStates.add(value));
        OfflinePackageService service = server.service(OfflinePackageService.name, OfflinePackageService.class);

        // The sync completes asynchronously; await waits until the blackboard holds the list.
        List<OfflinePackage> packages = await(() -> blackboard.getVariable(OfflinePackageService.OFFLINE_PACKAGES));
        assertEquals(Arrays.asList(Service.SyncStatus.start, Service.SyncStatus.finish), syncStates);
        assertEquals("wadden-info", packages.get(0).getId());

        service.startInstalling(packages.get(0));
        // Runs the download service that startInstalling started, so the install completes before
        // the checks below.
        RouteServerRule.runStartedService(OfflinePackageDownloadService.class);

        Map<String, Package.State> states = blackboard.getVariable(PackageService.PACKAGE_STATE_MAP);
        assertEquals(Package.State.INSTALLED, states.get("wadden-info"));
        assertTrue(new File(service.getPackagePath("wadden-info"), "getijden.html").isFile());
        // The completion title is read from the notification posted under id 43.
        assertEquals(app().getString(R.string.package_download_notification_complete), RouteServerRule.notificationTitle(43));
        String stored = new String(Files.readAllBytes(new File(app().getFilesDir(), "offline_packages.json").toPath()), "UTF-8");
        // The stored JSON must hold installedMeta as an object once the package is installed; the
        // file content is the failure message.
        assertTrue(stored, stored.contains("\"installedMeta\":{"));
    }
}

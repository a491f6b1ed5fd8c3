/*
 * Tests the download service base class in three ways: a cancel broadcast reaching a service
 * created while no local broadcast manager exists, progress over several URLs served by the local
 * route server, and a stream that fails partway. Recording overrides each hook to append a marker
 * to calls. The tests can then assert the order of callbacks rather than their side effects. Each
 * test either calls the service methods directly on the test thread or idles the main looper
 * before asserting.
 */
package nl.solleria.jimbo.services;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import nl.solleria.jimbo.RouteServerRule;
import routeserver.RouteServer;

import static nl.solleria.jimbo.RouteServerRule.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class BackgroundDownloadServiceTest {

    /**
     * Keeps the route server running, so the progress test can open the package archive on its
     * default port.
     */
    @Rule
    public RouteServerRule server = new RouteServerRule();

    /** Downloads the URLs it is given and keeps what the base class hands to it. */
    public static class Recording extends BackgroundDownloadService {
        /**
         * getURLs returns this list whatever the intent holds, so a test chooses the downloads by
         * setting it before onHandleIntent.
         */
        List<URL> urls;
        /**
         * Each callback appends one entry, in call order: "error", "file", "cancel", "done", or
         * "downloaded/total" such as "30/100".
         */
        List<String> calls = new ArrayList<>();

        public List<URL> getURLs(Intent intent) {
            return urls;
        }

        protected void handleError(String id, Exception e) {
            calls.add("error");
        }

        protected void handleDownloadedFile(String id, File tempFile) {
            calls.add("file");
            // The handed-over temporary file is deleted here, as nothing in the tests reads it.
            tempFile.delete();
        }

        protected void handleCancel(String id) {
            calls.add("cancel");
        }

        protected void postDownload(String id) {
            calls.add("done");
        }

        protected void reportProgress(String id, int downloaded, int total) {
            calls.add(downloaded + "/" + total);
        }
    }

    @Test
    public void startsAndHearsCancelsInAProcessWithoutABroadcastManagerYet() {
        // Saves the process-wide singleton so the finally block can put it back for later tests;
        // nulling it gives a process with no manager yet.
        Object manager = ReflectionHelpers.getStaticField(LocalBroadcastManager.class, "mInstance");
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        try {
            OfflinePackageDownloadService service = Robolectric.buildService(OfflinePackageDownloadService.class).create().get();
            // Registers the id as a running download, so the cancel has an entry to act on.
            service.downloads.put("wadden-info", true);
            BackgroundDownloadService.broadcastCancel(app(), "wadden-info");
            // Local broadcasts are delivered through the main looper, so it must be idled before
            // the cancel can be observed.
            ShadowLooper.idleMainLooper();
            assertTrue(service.isCancelled("wadden-info"));
        } finally {
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", manager);
        }
    }

    @Test
    public void progressOverThreeFilesEndsAtTheirTotal() throws Exception {
        // The expected total comes from the same archive the service will fetch.
        URL zip = new URL("http://127.0.0.1:" + RouteServer.DEFAULT_PORT + "/files/packages/wadden-info.zip");
        // Read over a separate connection before the service runs, so the expected total does not
        // depend on the service's own counting.
        int size = zip.openConnection().getContentLength();
        Recording service = Robolectric.buildService(Recording.class).create().get();
        // The same URL three times: with a 1000-byte archive, the final progress entry would read
        // "3000/3000".
        service.urls = Arrays.asList(zip, zip, zip);

        // Called directly rather than through startService, so the whole download runs
        // synchronously on the test thread; getURLs here ignores the intent.
        service.onHandleIntent(new Intent().setData(Uri.parse("three")));
        // Only the last three entries are checked, because the number of intermediate progress
        // entries depends on read sizes. The run must end with full progress, then a single "file"
        // for all three URLs, then "done".
        assertEquals(Arrays.asList(3 * size + "/" + 3 * size, "file", "done"),
                service.calls.subList(service.calls.size() - 3, service.calls.size()));
    }

    @Test
    public void aStreamThatBreaksOffHandsOnNoFile() {
        Recording service = Robolectric.buildService(Recording.class).create().get();
        service.downloads.put("broken", true);
        // Returns the byte value 1 ten times, then throws on the next read, like a connection
        // dropped partway.
        InputStream breaking = new InputStream() {
            int left = 10;

            public int read() throws IOException {
                // left-- tests the old value, so reads 1 through 10 succeed and read 11 throws.
                if (left-- <= 0) {
                    throw new IOException("connection reset");
                }
                return 1;
            }
        };
        try {
            // The expected progress "0/100" shows the last two arguments are the bytes done so far
            // and the total. The stream breaks long before 100 bytes.
            service.handleDownload("broken", breaking, 0, 100);
            // Reached only if handleDownload swallows the IOException.
            fail();
        } catch (IOException expected) {
            // Only the starting progress may be recorded, with no "file", "error" or "done", so a
            // broken stream hands on no partial file and the failure goes to the caller.
            assertEquals(Collections.singletonList("0/100"), service.calls);
        }
    }
}

/*
 * A JUnit rule that, before each test, copies stubs/catalogue into a temporary folder and serves
 * that copy with a RouteServer. Afterwards it destroys the services it handed out, stops the
 * server and deletes the copy. Tests change the served data through edit and reach the app and its
 * blackboard through static helpers. They use await and runStartedService to wait for work that
 * runs on other threads, before the main looper delivers its results. The rule also reads the
 * titles of posted notifications and the analytics packets queued in the tracker's database.
 */
package nl.solleria.jimbo;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.piwik.sdk.dispatcher.PacketStoreDbHelper;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.application.JimboApplication;
import nl.solleria.jimbo.services.Service;
import routeserver.RouteServer;

import static org.junit.Assert.fail;

/**
 * Test helper: the server stand-in on 127.0.0.1:8765 over a copy of the sample catalogue (so a test
 * may change it), the services the test asks for (destroyed afterwards, which unregisters their
 * broadcast receivers), and waiting for the app's background work.
 */
public class RouteServerRule extends ExternalResource {

    private final TemporaryFolder folder = new TemporaryFolder();
    /**
     * Services handed out by service(), each held once, and destroyed in after().
     */
    private final List<Service> services = new ArrayList<>();
    private RouteServer server;

    @Override
    protected void before() throws Throwable {
        // The folder is created and deleted by hand because it is not registered as a rule itself.
        folder.create();
        Path source = new File("stubs/catalogue").toPath();
        try (Stream<Path> paths = Files.walk(source)) {
            // Files.walk yields the source directory first and parents before their children, so
            // each directory exists before files are copied into it.
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Maps each source path to the same relative place under the copy; the source root
                // maps to the folder itself.
                Path target = folder.getRoot().toPath().resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // Serving the copy means edits in one test never touch stubs/catalogue or leak into the
        // next test.
        server = new RouteServer(RouteServer.DEFAULT_PORT, folder.getRoot()).start();
    }

    @Override
    protected void after() {
        for (Service service : services) {
            service.destroy();
        }
        stopServer();
        folder.delete();
    }

    public void stopServer() {
        server.stop();
    }

    public File catalogue(String path) {
        return new File(folder.getRoot(), path);
    }

    /** Rewrites a catalogue file, replacing text. */
    public void edit(String path, String text, String replacement) throws IOException {
        File file = catalogue(path);
        String content = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        Files.write(file.toPath(), content.replace(text, replacement).getBytes("UTF-8"));
        // Pushing the modification time 2000 ms forward lets anything that compares timestamps see
        // the file as changed, even when the rewrite happens within the same second.
        file.setLastModified(file.lastModified() + 2000);
    }

    public static JimboApplication app() {
        return (JimboApplication) RuntimeEnvironment.getApplication();
    }

    public static Blackboard blackboard() {
        return app().getBlackboard();
    }

    public <T extends Service> T service(String name, Class<T> serviceClass) {
        // The registry can return an instance already handed out under this name; the contains
        // check keeps after() from destroying it twice.
        T service = app().getServicesRegistry().getOrCreateService(name, serviceClass);
        if (!services.contains(service)) {
            services.add(service);
        }
        return service;
    }

    /**
     * Runs the main looper until the value is there (not null, not false); AsyncTasks run on real
     * threads and hand their results to the main looper.
     */
    public static <T> T await(Supplier<T> value) {
        // Polls for at most 20 seconds, idling the main looper before each check so that results
        // posted to it get delivered.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            T result = value.get();
            // Both null and Boolean.FALSE count as not ready, so the supplier can be a condition
            // as well as a value getter.
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, so the loop ends here on timeout.
                fail("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Runs the download service that the app started last, as Android would: on its worker
     * thread, then lets the main looper deliver its broadcasts.
     */
    public static void runStartedService(Class<?> expected) {
        // Takes the next intent from the app's started-service queue, and fails if there is none
        // or it names another class.
        Intent intent = Shadows.shadowOf(app()).getNextStartedService();
        if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
            fail("not started: " + expected.getName());
        }
        android.app.IntentService service = (android.app.IntentService) Robolectric.buildService(
                (Class<? extends android.app.IntentService>) expected, intent).create().startCommand(0, 1).get();
        // An IntentService stops itself once its work is done, so waiting for that and then idling
        // lets its broadcasts reach their receivers.
        await(() -> Shadows.shadowOf(service).isStoppedBySelf());
        ShadowLooper.idleMainLooper();
    }

    public static CharSequence notificationTitle(int id) {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = Shadows.shadowOf(manager).getNotification(id);
        // Null when no notification with that id was posted.
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TITLE);
    }

    /** The analytics packets that the tracker queued. */
    public static List<String> trackedPackets() {
        List<String> packets = new ArrayList<>();
        PacketStoreDbHelper store = new PacketStoreDbHelper(app());
        // Reads the packet column straight from the tracker's store; the helper is closed in
        // finally even if the query throws.
        try (Cursor cursor = store.getReadableDatabase().rawQuery("select packet from anpacket", null)) {
            while (cursor.moveToNext()) {
                packets.add(cursor.getString(0));
            }
        } finally {
            store.close();
        }
        return packets;
    }
}

/*
 * Runs CustomExceptionHandler against a real local RouteServer, which saves each posted report as
 * a file in its catalogue, so both what is written and what is posted can be read back from disk.
 * A recorder installed as the previous default handler shows whether the crash is passed on. The
 * second test also checks the order of these steps.
 */
package nl.solleria.android.utils;

import android.os.AsyncTask;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import routeserver.RouteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * L9: an uncaught exception is kept as a stack-trace file, posted to the server stand-in and
 * handed on to the handler that was the default before.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomExceptionHandlerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    RouteServer server;

    @After
    public void stopServer() {
        server.stop();
        // Clears the default handler so the next test does not start with this test's handler
        // still installed.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void anUncaughtExceptionIsWrittenPostedAndHandedOn() throws Exception {
        File catalogue = folder.newFolder("catalogue");
        File local = new File(folder.getRoot(), "stacktraces");
        server = new RouteServer(RouteServer.DEFAULT_PORT, catalogue).start();
        List<Throwable> handedOn = new ArrayList<>();
        // Set before the handler is built; the later assertion of one handed-on crash depends on
        // the handler passing crashes on to this recorder.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        CustomExceptionHandler handler = new CustomExceptionHandler("nl.solleria.jimbo.crossbill.wadden", "client-7", "1.5.5",
                local, "http://127.0.0.1:8765/api/crashreports/");
        Thread.setDefaultUncaughtExceptionHandler(handler);

        IllegalStateException crash = new IllegalStateException("boom");
        // Called directly instead of throwing, so the test thread survives and can check what
        // happened.
        handler.uncaughtException(Thread.currentThread(), crash);

        assertEquals(1, handedOn.size());
        File[] stacktraces = local.listFiles();
        assertEquals(1, stacktraces.length);
        assertTrue(stacktraces[0].getName().endsWith(".stacktrace"));
        String stacktrace = new String(Files.readAllBytes(stacktraces[0].toPath()), StandardCharsets.UTF_8);
        // The saved file opens with the exception's class and message, as a printed stack trace
        // does.
        assertTrue(stacktrace.startsWith("java.lang.IllegalStateException: boom"));

        // the report is posted on the AsyncTask serial executor: what runs after it sees it done
        CountDownLatch posted = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in order, so once this task runs, the post
        // queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(posted::countDown);
        assertTrue(posted.await(10, TimeUnit.SECONDS));
        // The server stores each posted report as one file under the catalogue's crashreports
        // folder.
        File[] reports = new File(catalogue, "crashreports").listFiles();
        assertEquals(1, reports.length);
        JsonObject report = JsonParser.parseString(new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals("nl.solleria.jimbo.crossbill.wadden", report.get("appname").getAsString());
        assertEquals("1.5.5", report.get("version").getAsString());
        assertEquals("client-7", report.get("clientUid").getAsString());
        // The posted stack trace matches the saved file exactly.
        assertEquals(stacktrace, report.get("stacktrace").getAsString());
    }

    @Test
    public void theReportIsPostedBeforeTheCrashIsHandedOn() throws Exception {
        File reports = new File(folder.getRoot(), "crashreports");
        server = new RouteServer(RouteServer.DEFAULT_PORT, folder.getRoot()).start();
        List<Integer> postedWhenHandedOn = new ArrayList<>();
        // Records how many reports the server had stored at the moment the crash was passed on.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> postedWhenHandedOn.add(reports.exists() ? reports.list().length : 0));
        CustomExceptionHandler handler = new CustomExceptionHandler("nl.solleria.jimbo.crossbill.wadden", "client-7", "1.5.5",
                null, "http://127.0.0.1:8765/api/crashreports/");

        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        // Exactly one stored report at hand-on time means the post completed before the previous
        // handler was called.
        assertEquals(Arrays.asList(1), postedWhenHandedOn);
    }
}

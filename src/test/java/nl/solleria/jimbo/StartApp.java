package nl.solleria.jimbo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import routeserver.RouteServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start (README: mvn -q test -Dtest=StartApp): the route server stand-in on its
 * sample catalogue (system property catalogue, default stubs/catalogue), the app booted from its
 * manifest under Robolectric, the launcher intent started and the main looper run until the splash
 * has moved on; then it prints the screen reached with its visible texts and writes a screenshot
 * (system property screenshot, default target/screenshot.png). Its name keeps it out of mvn test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "nl-rNL-w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        File catalogue = new File(System.getProperty("catalogue", "stubs/catalogue"));
        RouteServer server = new RouteServer(RouteServer.DEFAULT_PORT, catalogue).start();
        try {
            Context app = RuntimeEnvironment.getApplication();
            Activity activity = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            Intent next = null;
            for (long end = System.currentTimeMillis() + 30000; next == null && System.currentTimeMillis() < end; ) {
                run(200);
                next = shadowOf(activity).getNextStartedActivity();
            }
            if (next != null) {
                activity = start(next);
                for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; ) {
                    run(100);
                }
            }
            View root = activity.getWindow().getDecorView();
            System.out.println("Screen: " + activity.getClass().getName());
            printTexts(root);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File screenshot = new File(System.getProperty("screenshot", "target/screenshot.png"));
            try (FileOutputStream out = new FileOutputStream(screenshot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + screenshot.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /** Starts the intent's activity the way Android would, through its whole start-up. */
    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** Lets the main looper run for the given time, while background threads go on for real. */
    private static void run(long millis) throws InterruptedException {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        Thread.sleep(millis);
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

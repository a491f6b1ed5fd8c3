/*
 * Covers the image viewer and its base variant, the colofon and the settings screen, each built
 * from the intent the app registers for it. showImage retargets the registered onViewImage intent
 * at a viewer class and polls until the chosen ImageView holds a drawable with a real size,
 * running 300 ms of main-looper time and a draw per round. The test-mode test waits for three
 * synced routes, opens a route detail, flips the settings switch and follows the blackboard, the
 * shared preferences and the detail's label through an online sync that brings in a fourth route.
 */
package nl.solleria.jimbo.route.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import nl.solleria.jimbo.RouteServerRule;
import nl.solleria.jimbo.activity.ViewImageActivity;
import nl.solleria.jimbo.crossbill.CrossbillDetailActivity;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.basevariant.BaseViewImageActivity;
import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.route.services.RouteService;

import static nl.solleria.jimbo.RouteServerRule.app;
import static nl.solleria.jimbo.RouteServerRule.await;
import static nl.solleria.jimbo.RouteServerRule.blackboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The image viewer, the colofon and the settings, each started as the detail screen starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerColofonSettingsTest {

    /**
     * A new rule per test instance supplies the app, the blackboard and the server the images are
     * fetched from.
     */
    @Rule
    public RouteServerRule server = new RouteServerRule();

    static ImageView showImage(String source) {
        // The plain viewer shows its picture in R.id.image.
        return showImage(ViewImageActivity.class, R.id.image, source);
    }

    static ImageView showImage(Class<? extends ViewImageActivity> viewerClass, int view, String source) {
        // setClass swaps only the component, so the registered intent's other contents stay while
        // the given viewer class is started.
        Intent intent = app().getIntentForActivity("onViewImage").setClass(app(), viewerClass).putExtra("source", source);
        // setup carries the viewer through create, start and resume before its view is looked up.
        ViewImageActivity viewer = Robolectric.buildActivity(viewerClass, intent).setup().get();
        ImageView image = viewer.findViewById(view);
        // Picasso hands its results over in batches after a short delay
        return await(() -> {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            // Ion loads an image once its view is drawn at its size
            image.draw(new Canvas(Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888)));
            // A drawable without a positive intrinsic width, such as a placeholder, keeps the wait
            // going; only a real image ends it. The draw above creates a bitmap of the view's
            // size, and createBitmap throws for a zero width or height, so this relies on the view
            // having been laid out with a size.
            return image.getDrawable() == null || image.getDrawable().getIntrinsicWidth() <= 0 ? null : image;
        });
    }

    @Test
    public void theViewerShowsAnImageFromTheServerOrAFile() throws Exception {
        assertTrue(showImage("http://127.0.0.1:8765/images/texel-duinen.png").getDrawable().getIntrinsicWidth() > 0);

        // A bundled asset is copied into the files folder so that the viewer gets a plain absolute
        // path instead of a URL.
        File file = new File(app().getFilesDir(), "local_image");
        try (InputStream in = app().getAssets().open("icon/spot.png")) {
            Files.copy(in, file.toPath());
        }
        assertTrue(showImage(file.getAbsolutePath()).getDrawable().getIntrinsicWidth() > 0);
    }

    @Test
    public void theBaseVariantViewerShowsTheImageOverItsBlurredBackground() {
        String source = "http://127.0.0.1:8765/images/texel-duinen.png";
        // The base variant is checked on its background view, which must also receive the image.
        assertTrue(showImage(BaseViewImageActivity.class, R.id.iv_photo_background, source).getDrawable().getIntrinsicWidth() > 0);
    }

    @Test
    public void theColofonShowsItsTemplate() throws Exception {
        ColofonActivity colofon = Robolectric.buildActivity(ColofonActivity.class, app().getIntentForActivity("onColofon")).setup().get();
        // Reuses RouteDetailTest's html helper to read the template view's rendered file.
        String html = RouteDetailTest.html(colofon.findViewById(R.id.templateView));
        assertTrue(html, html.contains("<h1>Colofon</h1>"));
    }

    @Test
    public void testModeIsSwitchedInTheSettingsAndBringsTheRoutesInTest() throws Exception {
        RouteService routes = server.service(RouteService.name, RouteService.class);
        // The routes must be synced before the detail screen can be opened for texel-duinen.
        await(() -> routes(3));
        CrossbillDetailActivity detail = RouteDetailTest.open("onRouteSelected", "texel-duinen");
        View label = detail.findViewById(R.id.testMode);
        // With test mode off, the detail screen's test-mode label is invisible.
        assertEquals(View.INVISIBLE, label.getVisibility());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, app().getIntentForActivity("onSettings")).setup().get();
        Switch testMode = settings.findViewById(R.id.testModeSwitch);
        assertFalse(testMode.isChecked());
        // One switch click sets the TEST_MODE blackboard variable and the stored preference, shows
        // the label on the already open detail screen and empties the routes list.
        testMode.performClick();
        assertEquals(Boolean.TRUE, blackboard().getVariable("TEST_MODE"));
        // The default of false means only a stored true passes.
        assertTrue(app().getSharedPreferences().getBoolean("TEST_MODE", false));
        assertEquals(View.VISIBLE, label.getVisibility());
        await(() -> routes(0));

        // the next sync, as at the next start, brings the routes in test besides the live ones
        routes.startUpdatingFromOnline();
        List<String> names = new ArrayList<>();
        // await returns the routes list once it holds four routes, so the loop runs over the
        // synced result.
        for (Route route : (List<Route>) await(() -> routes(4) ? blackboard().getVariable(RouteService.ROUTES) : null)) {
            names.add(route.getName().getLocalizedValue());
        }
        assertTrue(names.toString(), names.contains("Vlieland: Oost-Vlieland (test)"));

        testMode.performClick();
        // The default of true means only a stored false passes, which proves that switching back
        // off was written.
        assertFalse(app().getSharedPreferences().getBoolean("TEST_MODE", true));
        assertEquals(View.INVISIBLE, label.getVisibility());
    }

    /**
     * True only for a non-null list of exactly count routes, so await keeps waiting while the list
     * is missing or still of another size.
     */
    static boolean routes(int count) {
        List<Route> routes = blackboard().getVariable(RouteService.ROUTES);
        return routes != null && routes.size() == count;
    }
}

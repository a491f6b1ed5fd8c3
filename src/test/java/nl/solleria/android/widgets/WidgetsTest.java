/*
 * Tests the custom widgets under Robolectric, each placed in a FrameLayout that is the content of
 * a started activity: paging and tapping in ImageSlideView, CrossfadeView switching images, timers
 * that stop when views are detached and restart when they are attached again, HintView remembering
 * a dismissal per hint id, DismissableView reacting only to sideways flings, HiQImageView loading
 * and recycling its bitmap, and HtmlTemplateView loading a template and turning on debugging. Time
 * is advanced by hand on the paused main looper, and touches are built event by event. Waits for
 * image loading also sleep in real time, so work not driven by the looper clock can finish.
 */
package nl.solleria.android.widgets;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import nl.solleria.android.view.DismissableView;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadow.api.Shadow.extract;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * One asset image serves for every slide; repeating the URL gives one page per entry.
     */
    private static final String IMAGE = "file:///android_asset/icon/spot.png";

    private Activity activity;
    private FrameLayout screen;

    @Before
    public void openScreen() {
        // setup takes the activity through create, start and resume, so added views are attached
        // to a window.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        screen = new FrameLayout(activity);
        activity.setContentView(screen);
    }

    /**
     * Moves the main looper's clock forward and runs every task that falls due in that span.
     */
    private void letTimePass(int millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Touches at (x1, y1), moves to (x2, y2) in a few steps and lets go. */
    private static void swipe(View view, float x1, float y1, float x2, float y2) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 4; i++) {
            // Step i reaches i/4 of the way; a swipe from x 300 to x 40 moves through 235, 170,
            // 105 and 40.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4, 0));
        }
        // With equal start and end points the gesture is a tap, not a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    /** The x of the filled circle, drawn last: the page the indicator shows. */
    private static float indicatedX(CirclePageIndicator indicator) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 20, Bitmap.Config.ARGB_8888));
        indicator.draw(canvas);
        // The shadow canvas records each circle drawn, so index count minus 1 is the last one.
        ShadowLegacyCanvas drawn = extract(canvas);
        return drawn.getDrawnCircle(drawn.getCirclePaintHistoryCount() - 1).centerX;
    }

    @Test
    public void aSwipePagesTheSlidesAndTheIndicatorFollows() {
        ImageSlideView slides = new ImageSlideView(activity);
        // The fixed 320 px width makes a 260 px drag cover most of a page.
        screen.addView(slides, new ViewGroup.LayoutParams(320, 200));
        slides.setImages(Arrays.asList(IMAGE, IMAGE, IMAGE));
        letTimePass(10);

        ViewPager pager = slides.findViewById(R.id.imagePager);
        CirclePageIndicator indicator = slides.findViewById(R.id.pageIndicator);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, indicator.getVisibility());
        // The filled circle's x position on page 0 is the reference point.
        float first = indicatedX(indicator);

        // Dragging from right to left advances the pager to the next page.
        swipe(pager, 300, 100, 40, 100);
        // Gives the page time to settle after the drag.
        letTimePass(1000);
        assertEquals(1, pager.getCurrentItem());
        // The filled circle moving right shows the indicator now marks page 1.
        assertTrue(indicatedX(indicator) > first);
    }

    @Test
    public void aTapNamesTheShownSlideAndNewImagesReplaceTheOld() throws Exception {
        ImageSlideView slides = new ImageSlideView(activity);
        screen.addView(slides, new ViewGroup.LayoutParams(320, 200));
        List<Integer> tapped = new ArrayList<>();
        // The listener receives the index of the slide that is showing.
        slides.setOnSingleTapListener(tapped::add);
        slides.setImages(Arrays.asList(IMAGE, IMAGE));
        letTimePass(10);
        ViewPager pager = slides.findViewById(R.id.imagePager);
        // Keeps the old page views so the test can check that the new image is shown in a new
        // view.
        List<View> old = Arrays.asList(pager.getChildAt(0), pager.getChildAt(1));

        // A tap on page 0.
        swipe(pager, 100, 100, 100, 100);
        letTimePass(500);
        assertEquals(Arrays.asList(0), tapped);

        slides.setImages(Arrays.asList("asset://icon/spot.png"));
        // the pages are built at the next layout
        slides.requestLayout();
        letTimePass(10);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(1, pager.getChildCount());
        ImageView shown = (ImageView) pager.getChildAt(0);
        // The shown view is new, not one of the old pages reused.
        assertFalse(old.contains(shown));
        // Up to 100 rounds of a real 20 ms sleep plus 300 ms of looper time, until the image has
        // loaded.
        for (int i = 0; i < 100 && shown.getDrawable() == null; i++) {
            Thread.sleep(20);
            letTimePass(300);
        }
        // A positive intrinsic width means a decoded image is set, not just an empty placeholder.
        assertTrue(shown.getDrawable().getIntrinsicWidth() > 0);
    }

    @Test
    public void theCrossfadeTurnsFromImageToImage() throws Exception {
        // Short auto-fade and fade times make the switches happen quickly.
        CrossfadeView crossfade = new CrossfadeView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.autoFadeTime, "300").addAttribute(R.attr.fadeAnimationTime, "100").build());
        crossfade.setImageURIs(Arrays.asList(IMAGE, IMAGE));
        screen.addView(crossfade);
        View first = crossfade.getChildAt(0);
        View second = crossfade.getChildAt(1);

        // Checks a turn from the first image to the second, then back to the first.
        for (View shown : new View[] {second, first}) {
            View hidden = shown == first ? second : first;
            // Waits until the shown view is fully opaque and the hidden one fully transparent, for
            // up to 100 rounds.
            for (int i = 0; i < 100 && !(shown.getAlpha() == 1 && hidden.getAlpha() == 0); i++) {
                Thread.sleep(20);
                letTimePass(200);
            }
            assertEquals(1, shown.getAlpha(), 0);
            assertEquals(0, hidden.getAlpha(), 0);
        }
    }

    /** The timer threads that the action starts. */
    private static List<Thread> timersStartedBy(Runnable action) {
        // Takes a snapshot of the live threads so only threads started by the action remain
        // afterwards.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        action.run();
        List<Thread> started = new ArrayList<>(Thread.getAllStackTraces().keySet());
        started.removeAll(before);
        // java.util.Timer names its thread "Timer-" plus a number, so this keeps only timer
        // threads.
        started.removeIf(thread -> !thread.getName().startsWith("Timer-"));
        return started;
    }

    @Test
    public void removedSlidesAndCrossfadesStopTheirTimersAndStartThemWhenBack() throws Exception {
        List<Thread> timers = timersStartedBy(() -> {
            screen.addView(new CrossfadeView(activity, Robolectric.buildAttributeSet().build()));
            ImageSlideView slides = new ImageSlideView(activity);
            screen.addView(slides);
            slides.setImages(Arrays.asList(IMAGE));
        });
        // Each view starts one timer, so the crossfade and the slide view together start two.
        assertEquals(2, timers.size());
        View[] views = {screen.getChildAt(0), screen.getChildAt(1)};

        // Detaching the views must end their timer threads; each one gets up to 5 s to stop.
        screen.removeAllViews();
        for (Thread timer : timers) {
            timer.join(5000);
            assertFalse(timer.isAlive());
        }
        // Adding the same views again starts two new timers.
        assertEquals(2, timersStartedBy(() -> Arrays.stream(views).forEach(screen::addView)).size());
    }

    @Test
    public void aTappedHintGoesAndStaysGone() {
        HintView hint = new HintView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.hintId, "map").build());
        TextView text = new TextView(activity);
        text.setText("Tik op een punt voor meer uitleg");
        hint.addView(text);
        // The hint's own listener handles its taps and flings.
        hint.setOnTouchListener(hint.getTapAndFlingListener());
        screen.addView(hint);
        letTimePass(10);
        assertEquals(View.VISIBLE, hint.getVisibility());

        swipe(hint, 50, 20, 50, 20);
        // Gives time for the hide to finish.
        letTimePass(1500);
        assertEquals(View.GONE, hint.getVisibility());

        HintView again = new HintView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.hintId, "map").build());
        HintView other = new HintView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.hintId, "list").build());
        screen.addView(again);
        screen.addView(other);
        letTimePass(10);
        // A new hint with the same id starts hidden, while a different id still shows: dismissal
        // is remembered per hint id.
        assertEquals(View.GONE, again.getVisibility());
        assertEquals(View.VISIBLE, other.getVisibility());
    }

    @Test
    public void onlyASidewaysFlingDismissesAndShowBringsItBack() {
        DismissableView view = new DismissableView(activity);
        view.setOnTouchListener(view.getTapAndFlingListener());
        screen.addView(view, new ViewGroup.LayoutParams(300, 300));
        letTimePass(10);

        // A top-to-bottom drag must leave the view visible.
        swipe(view, 150, 10, 150, 290);
        letTimePass(1000);
        assertEquals(View.VISIBLE, view.getVisibility());

        // A left-to-right drag dismisses it.
        swipe(view, 10, 150, 290, 150);
        letTimePass(1000);
        assertEquals(View.GONE, view.getVisibility());

        view.show(true);
        letTimePass(1000);
        assertEquals(View.VISIBLE, view.getVisibility());
        // show(true) brings the view back at full opacity.
        assertEquals(1, view.getAlpha(), 0);
    }

    @Test
    public void theHiQImageShowsItsSourceInFullColour() {
        HiQImageView image = new HiQImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.src, "@drawable/zoomin").build());
        // The source from the attributes is not loaded until the view is attached.
        assertEquals(null, image.getDrawable());

        screen.addView(image);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Attaching loads the bitmap in ARGB_8888, the full-colour format.
        assertEquals(Bitmap.Config.ARGB_8888, bitmap.getConfig());
        assertEquals(40, bitmap.getWidth());

        screen.removeView(image);
        // Removing the view recycles the bitmap it loaded.
        assertTrue(bitmap.isRecycled());
        assertFalse(image.isAttachedToWindow());
    }

    @Test
    public void aHiQImageBuiltInCodeKeepsTheImageItWasGiven() {
        HiQImageView image = new HiQImageView(activity);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        image.setImageBitmap(bitmap);
        screen.addView(image);
        // A bitmap set in code is kept when the view is attached, not replaced by a loaded one.
        assertEquals(bitmap, ((BitmapDrawable) image.getDrawable()).getBitmap());
    }

    /** Keeps the last remote debugging setting asked of the web views. */
    @Implements(WebView.class)
    public static class DebuggingWebView extends ShadowWebView {
        /**
         * null means setWebContentsDebuggingEnabled was never called; each test resets it.
         */
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Test
    @Config(shadows = DebuggingWebView.class)
    public void aTemplateViewBuiltInCodeShowsItsPageAndOnlyADebugBuildDebugsIt() throws Exception {
        ApplicationInfo app = activity.getApplicationInfo();
        // Clears the debuggable flag so the app behaves as a release build.
        app.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        DebuggingWebView.debugging = null;
        HtmlTemplateView view = new HtmlTemplateView(activity);
        view.bindToTemplate("colofon");
        view.show();
        String url = shadowOf(view.getWebView()).getLastLoadedUrl();
        String page = new String(Files.readAllBytes(Paths.get(url.substring("file://".length()))), StandardCharsets.UTF_8);
        assertTrue(page.contains("<h1>Colofon</h1>"));
        // In a non-debug build, debugging is never switched at all, not even set to false.
        assertEquals(null, DebuggingWebView.debugging);

        app.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // With the flag set, building the view alone is enough to turn debugging on.
        new HtmlTemplateView(activity);
        assertEquals(true, DebuggingWebView.debugging);
    }
}

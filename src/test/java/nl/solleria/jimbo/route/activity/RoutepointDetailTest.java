/*
 * Drives the routepoint detail screen, its base variant, the image, video and audio viewers and
 * the offline-pages management screen under Robolectric, against the server and services that
 * RouteServerRule provides. The @Before waits until three synced routes and the offline package
 * are on hand, and records the id of every local download-cancel broadcast in cancelled. Each test
 * that needs a point calls install for its route before point, opens a screen with the detail's
 * two extras through detailIntent and open, and then inspects it through small helpers. The
 * helpers read the WebView's loaded HTML file, view visibility, button labels, the queue of
 * started intents and the latest alert dialog. next consumes the intent queue, so the order of
 * clicks and next calls has to match.
 */
package nl.solleria.jimbo.route.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import nl.solleria.jimbo.RouteServerRule;
import nl.solleria.jimbo.activity.ViewAudioActivity;
import nl.solleria.jimbo.activity.ViewImageActivity;
import nl.solleria.jimbo.activity.ViewOfflinePackagePageActivity;
import nl.solleria.jimbo.activity.ViewVideoActivity;
import nl.solleria.jimbo.crossbill.CrossbillDetailActivity;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.Routepoint;
import nl.solleria.jimbo.route.services.RouteBackgroundDownloadService;
import nl.solleria.jimbo.route.services.RouteService;
import nl.solleria.jimbo.route.services.RoutepointService;
import nl.solleria.jimbo.services.OfflinePackageDownloadService;
import nl.solleria.jimbo.services.OfflinePackageService;
import nl.solleria.jimbo.util.FormatUtils;

import static nl.solleria.jimbo.RouteServerRule.app;
import static nl.solleria.jimbo.RouteServerRule.await;
import static nl.solleria.jimbo.RouteServerRule.blackboard;
import static nl.solleria.jimbo.RouteServerRule.runStartedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs J16, J18, J19 and J20: a routepoint's detail screen (both variants) opened with its callers'
 * extras on a route installed from the server stand-in, its media players, the offline package's
 * pages and their management screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutepointDetailTest {

    /**
     * Route ids passed to install, detail and detailIntent, and the offline package id used with
     * OfflinePackageService and expected in the cancel broadcasts.
     */
    static final String TEXEL = "texel-duinen", AMELAND = "ameland-hollum", PACKAGE = "wadden-info";

    /**
     * JUnit builds a new test instance for each test, so each test gets its own rule and with it
     * the server, app and services the helpers reach through the static RouteServerRule imports.
     */
    @Rule
    public RouteServerRule server = new RouteServerRule();

    RouteService routes;
    OfflinePackageService offline;
    List<String> cancelled = new ArrayList<>();

    @Before
    public void syncRoutesAndOfflinePackage() {
        // Both services are taken from the rule before waiting, because the wait condition below
        // asks offline for the package and reads the routes list they keep on the blackboard.
        offline = server.service(OfflinePackageService.name, OfflinePackageService.class);
        routes = server.service(RouteService.name, RouteService.class);
        // the routes are in the database (as the splash waits for), so an install is not undone
        await(() -> blackboard().getVariable(RouteService.ROUTES) != null && ((List) blackboard().getVariable(RouteService.ROUTES)).size() == 3
                && offline.getPackageFromId(PACKAGE) != null);
        // Registered on the app's LocalBroadcastManager, so the receiver sees only broadcasts sent
        // through that manager with exactly this action.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // getStringExtra yields null when the extra is missing, so a cancel broadcast
                // without an id still adds an entry, and the singleton check in the last test
                // would then fail.
                cancelled.add(intent.getStringExtra("nl.solleria.jimbo.download.EXTRA_ID"));
            }
        }, new IntentFilter("nl.solleria.jimbo.download.CANCEL"));
    }

    /** Installs the route and loads its points, as the walking screens leave them for the detail. */
    void install(String routeId) {
        // The background download service is run through the rule between starting the install and
        // asking for the route details, so the package is installed before its details are
        // requested.
        routes.startInstalling(routes.getPackageFromId(routeId));
        runStartedService(RouteBackgroundDownloadService.class);
        routes.startRetrievingRouteDetails(routeId);
    }

    /** The point once the route's points on the blackboard hold it (each detail screen reloads them). */
    static Routepoint point(String name) {
        // await keeps calling the supplier until it yields a result; null here means the named
        // point is not there yet, and the found point is what await returns.
        return await(() -> {
            List<Routepoint> points = blackboard().getVariable(RoutepointService.ROUTEPOINTS);
            // A missing list counts as empty, so the wait simply goes on before any points are
            // loaded. Names are compared exactly, and with duplicates the first match in list
            // order wins.
            for (Routepoint point : points == null ? Collections.<Routepoint>emptyList() : points) {
                if (name.equals(point.getName())) {
                    return point;
                }
            }
            return null;
        });
    }

    /** The detail screen, started as BaseRoutepointActivity.onRoutepointSelected starts it. */
    static Intent detailIntent(Class<?> screen, String routeId, Routepoint point) {
        // The screen receives only the route id and the point's combined id, so a test can open
        // any point without handing over the point object.
        return new Intent(app(), screen).putExtra("nl.solleria.jimbo.route.id", routeId)
                .putExtra("nl.solleria.jimbo.route.point.id", point.getCombinedId());
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup drives the activity through create, start and resume. Idling the main looper then
        // runs whatever start-up posted, so the template and views are filled before the caller
        // asserts.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static RoutepointDetailActivity detail(String routeId, Routepoint point) {
        return open(RoutepointDetailActivity.class, detailIntent(RoutepointDetailActivity.class, routeId, point));
    }

    static String html(Activity activity, int id) throws Exception {
        String url = shadowOf((WebView) activity.findViewById(id).findViewById(R.id.html_webview)).getLastLoadedUrl();
        return new String(Files.readAllBytes(Paths.get(Uri.parse(url).getPath())), "UTF-8");
    }

    static boolean shown(Activity activity, int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both give false.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String text(Activity activity, int id) {
        // The view must be a Button; any other view throws ClassCastException.
        return ((Button) activity.findViewById(id)).getText().toString();
    }

    static Intent next(Activity activity) {
        // Robolectric removes the intent it returns, so each call yields the next started activity
        // in start order and null once none are left.
        return shadowOf(activity).getNextStartedActivity();
    }

    static void answer(String question, int button) {
        // Checks that the newest dialog asks the expected question before clicking, then idles so
        // that work the click handler posted has run when answer returns.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(question, shadowOf(dialog).getMessage());
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Walks the point kinds of the texel route: image, video, audio, instruction, amenity and
     * spot.
     */
    @Test
    public void eachKindOfPointShowsItsImageTemplateAndButtons() throws Exception {
        install(TEXEL);

        RoutepointDetailActivity image = detail(TEXEL, point("De oude vuurtoren"));
        String html = html(image, R.id.routepointHtml);
        // The image point's template holds its title, its text and its source line.
        assertTrue(html, html.contains("<h1>De oude vuurtoren</h1>") && html.contains("De vuurtoren werd in 1864 gebouwd.")
                && html.contains("Bron: Archief Texel"));
        // An image point has no play overlay and no contact buttons.
        assertFalse(shown(image, R.id.playOverlay));
        assertFalse(shown(image, R.id.buttonscontainer));
        // The image arrives asynchronously, so the test waits for a drawable instead of asserting
        // one.
        await(() -> ((ImageView) image.findViewById(R.id.routepointImage)).getDrawable());

        // Both the video point and the audio point show the play overlay over their image.
        for (String name : new String[] {"Zeehonden op de plaat", "Vogels in de duinen"}) {
            RoutepointDetailActivity media = detail(TEXEL, point(name));
            assertTrue(name, shown(media, R.id.playOverlay));
            assertTrue(html(media, R.id.routepointHtml).contains("<h1>" + name + "</h1>"));
        }

        RoutepointDetailActivity instruction = detail(TEXEL, point("Linksaf het schelpenpad op"));
        html = html(instruction, R.id.routepointHtml);
        // The instruction point's template shows its text without a source line.
        assertTrue(html, html.contains("Volg de groene paaltjes.") && !html.contains("Bron:"));
        assertFalse(shown(instruction, R.id.buttonscontainer));
        // Asserted without waiting, so the instruction image must be set while the screen starts.
        assertNotNull(((ImageView) instruction.findViewById(R.id.routepointImage)).getDrawable());

        RoutepointDetailActivity amenity = detail(TEXEL, point("Bushalte Dorpsstraat"));
        // The amenity shows the app's own bus string as its description, not text from the route
        // file.
        assertTrue("the amenity's own description", html(amenity, R.id.routepointHtml).contains(app().getString(R.string.bus)));
        assertFalse(shown(amenity, R.id.buttonscontainer));

        RoutepointDetailActivity spot = detail(TEXEL, point("Zeehondencentrum"));
        assertTrue(html(spot, R.id.routepointHtml).contains("Opvang van zeehonden"));
        // A spot shows all three buttons, and the call button carries the phone number in its
        // label.
        assertTrue(shown(spot, R.id.callButton) && shown(spot, R.id.webButton) && shown(spot, R.id.directionsButton));
        assertEquals("Bel +31 222 000 001", text(spot, R.id.callButton));
        assertTrue(spot.findViewById(R.id.webButton).isEnabled());
    }

    @Test
    public void aFocusedImageArrivesAlsoAfterAGarbageCollection() throws Exception {
        // Adds focus metadata to the served lighthouse image entry by text replacement, so the
        // detail screen loads a focused image.
        server.edit("routes/texel.json", "\"thumbnailUrl\": \"media/vuurtoren-thumb.png\"}",
                "\"thumbnailUrl\": \"media/vuurtoren-thumb.png\", \"metadata\": {\"focus_x\": 0.5, \"focus_y\": 0.5}}");
        install(TEXEL);
        ImageView image = detail(TEXEL, point("De oude vuurtoren")).findViewById(R.id.routepointImage);
        // Each round collects garbage and then runs 300 ms of main-looper time. The wait ends only
        // once a drawable arrives, so a collection during the load must not lose it.
        await(() -> {
            System.gc();
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            return image.getDrawable();
        });
    }

    @Test
    public void aSpotCallsAfterPermissionAndOpensItsWebsiteAndDirections() throws Exception {
        install(TEXEL);
        RoutepointDetailActivity spot = detail(TEXEL, point("Zeehondencentrum"));

        // Without the permission the click only requests CALL_PHONE. Robolectric records that
        // request as a started intent with the REQUEST_PERMISSIONS action, which is why no call
        // intent is queued yet.
        spot.findViewById(R.id.callButton).performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(spot).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("no call before the permission", "android.content.pm.action.REQUEST_PERMISSIONS", next(spot).getAction());
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The permission result is delivered by hand; 0 is PackageManager.PERMISSION_GRANTED.
        // After the grant the screen starts ACTION_CALL with a tel: URI built from the point's
        // phone.
        spot.onRequestPermissionsResult(43, new String[] {Manifest.permission.CALL_PHONE}, new int[] {0});
        Intent call = next(spot);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+31 222 000 001", call.getDataString());

        spot.findViewById(R.id.webButton).performClick();
        assertEquals("https://www.example.org/zeehondencentrum", next(spot).getDataString());
        spot.findViewById(R.id.directionsButton).performClick();
        // Directions use a geo URI that repeats the point's position, with six decimals, as the
        // query.
        assertEquals("geo:53.105000,4.779000?q=53.105000,4.779000", next(spot).getDataString());
    }

    @Test
    public void afterARefusalTheCallExplainsFirstAndWithoutANumberItCannotCall() throws Exception {
        // Removing the phone field from the served Ameland route leaves the museum without a
        // number, so the call button shows phone_unknown and is disabled.
        server.edit("routes/ameland.json", "\"phone\": \"+31 519 000 003\", ", "");
        install(AMELAND);
        Routepoint museum = point("Reddingsmuseum");
        RoutepointDetailActivity spot = detail(AMELAND, museum);
        assertEquals(app().getString(R.string.phone_unknown), text(spot, R.id.callButton));
        assertFalse(spot.findViewById(R.id.callButton).isEnabled());

        // With a rationale due, call shows the explanation dialog and requests nothing. Only the
        // positive answer leads to the CALL_PHONE request.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
        // call is invoked directly with a null view instead of by clicking the disabled button.
        spot.call(null);
        assertNull(shadowOf(spot).getLastRequestedPermission());
        answer(app().getString(R.string.explain_call_permission), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(spot).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void pointsPlayTheirMediaAndThePlayersCloseAtTheEnd() throws Exception {
        install(TEXEL);
        RoutepointDetailActivity image = detail(TEXEL, point("De oude vuurtoren"));
        // Tapping an image point's picture opens ViewImageActivity, whose source extra must be a
        // URI of a file that exists on disk.
        image.findViewById(R.id.routepointImage).performClick();
        Intent view = next(image);
        assertEquals(ViewImageActivity.class.getName(), view.getComponent().getClassName());
        assertTrue(new File(Uri.parse(view.getStringExtra("source")).getPath()).isFile());

        RoutepointDetailActivity video = detail(TEXEL, point("Zeehonden op de plaat"));
        video.findViewById(R.id.routepointImage).performClick();
        view = next(video);
        assertEquals(ViewVideoActivity.class.getName(), view.getComponent().getClassName());
        // The video source lies in the installed route's media folder, and finishOnCompletion asks
        // the player to close when the video ends.
        assertTrue(view.getStringExtra("source"), view.getStringExtra("source").endsWith("/texel-duinen/media/zeehonden.mp4"));
        assertTrue(view.getBooleanExtra("finishOnCompletion", false));
        ViewVideoActivity videoPlayer = open(ViewVideoActivity.class, view);
        ShadowVideoView videoView = shadowOf((VideoView) videoPlayer.findViewById(R.id.video));
        assertEquals(view.getStringExtra("source"), videoView.getVideoURIString());
        assertEquals(ShadowVideoView.START, videoView.getCurrentVideoState());
        // Completion is triggered by calling the registered listener with a null player, after
        // which the player screen must be finishing.
        videoView.getOnCompletionListener().onCompletion(null);
        assertTrue(videoPlayer.isFinishing());

        RoutepointDetailActivity audio = detail(TEXEL, point("Vogels in de duinen"));
        audio.findViewById(R.id.routepointImage).performClick();
        view = next(audio);
        assertEquals(ViewAudioActivity.class.getName(), view.getComponent().getClassName());
        // ShadowMediaPlayer needs MediaInfo registered for a data source before it can play it:
        // here 3000 ms of duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse(view.getStringExtra("source"))),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // The create listener collects every MediaPlayer made from now on, so players.get(0) is
        // the audio screen's first player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ViewAudioActivity audioPlayer = open(ViewAudioActivity.class, view);
        assertTrue(players.get(0).isPlaying());
        // Advancing the main looper by exactly the 3000 ms duration reaches the end of playback,
        // which must finish the audio screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(audioPlayer.isFinishing());
    }

    /** The base variant, opened from the walking screen, or as the task's first screen (from a notification). */
    static Activity base(Routepoint point, boolean taskRoot) {
        Intent intent = detailIntent(nl.solleria.jimbo.route.basevariant.RoutepointDetailActivity.class, TEXEL, point);
        ActivityController<?> controller = Robolectric.buildActivity(nl.solleria.jimbo.route.basevariant.RoutepointDetailActivity.class, intent);
        // The task-root flag is set on the shadow before setup so that it is already in place when
        // the activity starts.
        shadowOf(controller.get()).setIsTaskRoot(taskRoot);
        Activity activity = controller.setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void theBaseVariantShowsAFabPerKindAndRebuildsTheBackStackWhenItIsTheTaskRoot() throws Exception {
        install(TEXEL);
        Routepoint seals = point("Zeehonden op de plaat");
        // Not the task root, so no other screens are started at creation.
        Activity video = base(seals, false);
        FloatingActionButton fab = video.findViewById(R.id.fab);
        // The fab icon tells the kind: play for a video point.
        assertEquals(R.drawable.ic_play_arrow_white_24dp, shadowOf(fab.getDrawable()).getCreatedFromResId());
        assertTrue(html(video, R.id.routepointHtml).contains("<h1>Zeehonden op de plaat</h1>"));
        assertNull("not the task root: no other screens", next(video));
        fab.performClick();
        assertEquals(ViewVideoActivity.class.getName(), next(video).getComponent().getClassName());

        Activity image = base(point("De oude vuurtoren"), false);
        // An image point's fab shows the fullscreen icon.
        assertEquals(R.drawable.ic_fullscreen_white_24dp, shadowOf(((FloatingActionButton) image.findViewById(R.id.fab)).getDrawable()).getCreatedFromResId());
        Activity instruction = base(point("Linksaf het schelpenpad op"), false);
        // An instruction point has no fab and shows the route-instruction drawable as its picture.
        assertFalse(shown(instruction, R.id.fab));
        assertEquals(R.drawable.ic_route_instruction,
                shadowOf(((ImageView) instruction.findViewById(R.id.routepointImage)).getDrawable()).getCreatedFromResId());

        Activity fromNotification = base(seals, true);
        List<String> stack = new ArrayList<>();
        // Drains the started intents until none are left. Each one must carry the same route and
        // point ids, so the rebuilt screens reopen the same point.
        for (Intent intent = next(fromNotification); intent != null; intent = next(fromNotification)) {
            stack.add(intent.getComponent().getClassName());
            assertEquals(seals.getCombinedId(), intent.getStringExtra("nl.solleria.jimbo.route.point.id"));
            assertEquals(TEXEL, intent.getStringExtra("nl.solleria.jimbo.route.id"));
        }
        // the last started first: this screen on top of the walk, the route and the route selection
        assertEquals(Arrays.asList(fromNotification.getClass().getName(), RouteActivity2.class.getName(),
                CrossbillDetailActivity.class.getName(), RouteListAndMapActivity.class.getName()), stack);
    }

    @Test
    public void anOfflinePageLinkOpensTheManagementUntilThePackageIsInstalledThenThePage() throws Exception {
        install(TEXEL);
        Routepoint seals = point("Zeehonden op de plaat");
        // A link with the offline-page scheme, which the texel seals point's template contains.
        String link = "jimbo_offline_page://getijden.html";
        RoutepointDetailActivity detail = detail(TEXEL, seals);
        assertTrue(html(detail, R.id.routepointHtml).contains("<a href=\"" + link + "\">"));
        WebView web = detail.findViewById(R.id.html_webview);
        // false lets the WebView load the URL in place, while true means the screen handled it.
        // With the package not yet installed, handling it starts the management screen.
        assertFalse("other links load in place", shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.example.org/"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        Intent management = next(detail);
        assertEquals(OfflinePagesManagementActivity.class.getName(), management.getComponent().getClassName());

        OfflinePagesManagementActivity manage = open(OfflinePagesManagementActivity.class, management);
        // Installing from the management screen, then running the download service through the
        // rule, puts the offline package on disk.
        manage.findViewById(R.id.install).performClick();
        runStartedService(OfflinePackageDownloadService.class);

        // The detail is reopened after the install, and the same link now leads to the page viewer
        // instead of the management screen.
        detail = detail(TEXEL, point("Zeehonden op de plaat"));
        web = detail.findViewById(R.id.html_webview);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        Intent page = next(detail);
        assertEquals(ViewOfflinePackagePageActivity.class.getName(), page.getComponent().getClassName());
        ViewOfflinePackagePageActivity viewer = open(ViewOfflinePackagePageActivity.class, page);
        web = viewer.findViewById(R.id.pageWebView);
        String url = shadowOf(web).getLastLoadedUrl();
        // The viewer loads the page as a file URL inside the installed package's folder.
        assertEquals(Uri.fromFile(new File(offline.getPackagePath(PACKAGE), "getijden.html")).toString(), url);
        // Links inside the viewer are not intercepted, so the package's own pages load in the same
        // WebView.
        assertFalse("the package's links load in the viewer", shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        assertTrue(new String(Files.readAllBytes(Paths.get(Uri.parse(url).getPath())), "UTF-8").contains("<h1>Eb en vloed</h1>"));
    }

    @Test
    public void managementDownloadsWithItsSizeUpdatesAndDeletesOrCancelsWhenConfirmed() throws Exception {
        // Opened through the intent the app registers under onOfflinePagesManagement, without any
        // route installed.
        OfflinePagesManagementActivity manage = open(OfflinePagesManagementActivity.class, app().getIntentForActivity("onOfflinePagesManagement"));
        // The install label ends with the package's byte count in SI units, as
        // FormatUtils.humanReadableByteCount formats it. The check against 0 B makes sure the size
        // in the label is real.
        String size = " (" + FormatUtils.humanReadableByteCount(offline.getPackageFromId(PACKAGE).getDataLinks(), true) + ")";
        assertFalse(size.equals(" (0 B)"));
        assertEquals(app().getString(R.string.label_download_route) + size, text(manage, R.id.install));
        assertFalse(shown(manage, R.id.delete) || shown(manage, R.id.cancel));
        assertTrue(html(manage, R.id.explanation).contains("Offline informatie"));

        // auto-update is on by default; off starts nothing, on again installs the missing package
        Switch autoUpdate = manage.findViewById(R.id.autoUpdateSwitch);
        assertTrue(autoUpdate.isChecked());
        autoUpdate.performClick();
        assertFalse(offline.shouldAutoUpdate());
        assertNull(shadowOf(app()).peekNextStartedService());
        autoUpdate.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(offline.shouldAutoUpdate() && autoUpdate.isChecked());
        // Switching auto-update back on starts the install at once: cancel and progress show and
        // install hides.
        assertTrue(shown(manage, R.id.cancel) && shown(manage, R.id.download_progress_bar));
        assertFalse(shown(manage, R.id.install));
        runStartedService(OfflinePackageDownloadService.class);
        // After the download service has run, only delete remains visible, and the progress bar
        // stands at its maximum of 100.
        assertFalse(shown(manage, R.id.install) || shown(manage, R.id.cancel) || shown(manage, R.id.download_progress_bar));
        assertTrue(shown(manage, R.id.delete));
        ProgressBar progress = manage.findViewById(R.id.download_progress_bar);
        assertEquals(100, progress.getMax());
        assertEquals(100, progress.getProgress());

        // Bumping the served package version from 1 to 2 makes the following sync find an update,
        // which brings back the install button with the update label.
        server.edit("packages/wadden-info.json", "\"version\": 1", "\"version\": 2");
        offline.setDoCache(false); // as at the next start, which syncs anew
        offline.startUpdatingFromOnline();
        await(() -> shown(manage, R.id.install));
        assertEquals(app().getString(R.string.label_update_route) + size, text(manage, R.id.install));

        manage.findViewById(R.id.delete).performClick();
        // Declining the delete question keeps the package folder; only the positive answer removes
        // it and restores the download label.
        answer(app().getString(R.string.delete_route_yn), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(offline.getPackagePath(PACKAGE).exists());
        manage.findViewById(R.id.delete).performClick();
        answer(app().getString(R.string.delete_route_yn), DialogInterface.BUTTON_POSITIVE);
        assertFalse(offline.getPackagePath(PACKAGE).exists());
        assertEquals(app().getString(R.string.label_download_route) + size, text(manage, R.id.install));
        assertFalse(shown(manage, R.id.delete));

        // The install is started again so that the cancel button shows. A declined cancel sends no
        // broadcast, and a confirmed one sends exactly one, carrying the package id.
        manage.findViewById(R.id.install).performClick();
        ShadowLooper.idleMainLooper();
        manage.findViewById(R.id.cancel).performClick();
        answer(app().getString(R.string.cancel_confirmation), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(cancelled.isEmpty());
        manage.findViewById(R.id.cancel).performClick();
        answer(app().getString(R.string.cancel_confirmation), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Collections.singletonList(PACKAGE), cancelled);
    }
}

/*
 * Drives the route detail screens against RouteServerRule's routes. Before each test the route
 * list must hold three routes, and a local receiver records the id of every download-cancel
 * broadcast. Screens are opened through the app's intent keys or built directly. The helpers read
 * back the HTML file a WebView loaded, press buttons on the latest alert dialog, name the next
 * started activity and look up package states on the blackboard. Downloads move forward only when
 * a test calls runStartedService for RouteBackgroundDownloadService. Notification 42 leads to
 * PackageCancelNotificationActivity, which asks before it cancels.
 */
package nl.solleria.jimbo.route.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.solleria.jimbo.RouteServerRule;
import nl.solleria.jimbo.activity.PackageCancelNotificationActivity;
import nl.solleria.jimbo.activity.ViewImageActivity;
import nl.solleria.jimbo.crossbill.CrossbillDetailActivity;
import nl.solleria.jimbo.objects.Package;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.route.services.RouteBackgroundDownloadService;
import nl.solleria.jimbo.route.services.RouteService;
import nl.solleria.jimbo.services.PackageService;
import nl.solleria.jimbo.util.FormatUtils;

import static nl.solleria.jimbo.RouteServerRule.app;
import static nl.solleria.jimbo.RouteServerRule.await;
import static nl.solleria.jimbo.RouteServerRule.blackboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The route detail screens (the one onRouteSelected opens, and the base variant), installing a
 * route from them and from its notification, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteDetailTest {

    /**
     * Ids of two of the three routes on the route list.
     */
    static final String TEXEL = "texel-duinen", AMELAND = "ameland-hollum";

    @Rule
    public RouteServerRule server = new RouteServerRule();

    RouteService routes;
    /**
     * Filled in arrival order by the cancel receiver; the tests read it by index.
     */
    List<String> cancelled = new ArrayList<>();

    @Before
    public void syncAndListenForCancels() {
        routes = server.service(RouteService.name, RouteService.class);
        // Waits for all three routes, so getPackageFromId finds both ids used here.
        await(() -> blackboard().getVariable(RouteService.ROUTES) != null
                && ((List) blackboard().getVariable(RouteService.ROUTES)).size() == 3);
        // Only the local broadcasts with the download CANCEL action reach this receiver.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cancelled.add(intent.getStringExtra("nl.solleria.jimbo.download.EXTRA_ID"));
            }
        }, new IntentFilter("nl.solleria.jimbo.download.CANCEL"));
    }

    /** The screen that the route list opens for the route, started with the list's extra. */
    static <T extends Activity> T open(String key, String routeId) throws Exception {
        Intent intent = app().getIntentForActivity(key).putExtra("nl.solleria.jimbo.route.id", routeId);
        // The activity class comes from the component that the key resolves to; the unchecked cast
        // trusts the caller's T.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Reads the file behind the WebView's last loaded URL and decodes it as UTF-8, so the tests
     * check the HTML that was written to disk.
     */
    static String html(View container) throws Exception {
        String url = shadowOf((WebView) container.findViewById(R.id.html_webview)).getLastLoadedUrl();
        return new String(Files.readAllBytes(Paths.get(Uri.parse(url).getPath())), "UTF-8");
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Checks that the latest dialog asks the given question, presses the given button, then idles
     * the main looper so the button's handler runs.
     */
    static void answer(String question, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(question, shadowOf(dialog).getMessage());
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Class name of the next activity started from the given activity.
     */
    static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Unchecked read of the blackboard's state map; Map.get returns null for an id with no entry.
     */
    Package.State state(String id) {
        return ((Map<String, Package.State>) blackboard().getVariable(PackageService.PACKAGE_STATE_MAP)).get(id);
    }

    @Test
    public void theDetailShowsTheRouteAndOpensItsActions() throws Exception {
        CrossbillDetailActivity detail = open("onRouteSelected", AMELAND);
        Route route = routes.getPackageFromId(AMELAND);
        String name = route.getName().getLocalizedValue();

        String html = html(detail.getWindow().getDecorView());
        assertTrue(html, html.contains("<h1>" + name + "</h1>") && html.contains("Reddingsboot en paarden")
                && html.contains("Startpunt: Kerk van Hollum") && html.contains("<dt>Toegankelijkheid</dt>"));
        // A characteristic with two lines shows them as two adjacent dd elements.
        assertTrue("a characteristic's lines", html.contains("<dd>Honden toegestaan</dd><dd>Niet geschikt voor rolstoelen</dd>"));
        assertEquals(1, ((ViewGroup) detail.findViewById(R.id.routeThemeIcons)).getChildCount());
        // The download label shows the package size from humanReadableByteCount with SI units.
        assertEquals("Download (" + FormatUtils.humanReadableByteCount(route.getDataLinks(), true) + ")", text(detail, R.id.downloadroute));
        // A route that is not installed has no delete item.
        assertFalse(detail.menu.findItem(R.id.menu_route_detail_delete).isVisible());

        shadowOf(detail).clickMenuItem(R.id.menu_route_detail_share);
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        // The share intent is wrapped in the chooser's EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app().getString(R.string.share_text1), chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("Wandelroute " + name, share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(app().getString(R.string.share_text3), share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(detail).clickMenuItem(R.id.menu_route_detail_directions);
        // The geo URI holds the route start's coordinates, 53.44,5.635, with the route name as its
        // label.
        assertEquals("geo:0,0?q=53.44,5.635 (" + name + ")", shadowOf(detail).getNextStartedActivity().getData().toString());
        // With activity checking on, an intent that no activity resolves cannot be started, so the
        // directions item must show the error toast; checking is then turned off again.
        shadowOf(app()).checkActivities(true);
        shadowOf(detail).clickMenuItem(R.id.menu_route_detail_directions);
        assertEquals(app().getString(R.string.msg_error_navigation_intent), ShadowToast.getTextOfLatestToast());
        shadowOf(app()).checkActivities(false);

        detail.findViewById(R.id.routedetailimage).performClick();
        Intent image = shadowOf(detail).getNextStartedActivity();
        assertEquals(ViewImageActivity.class.getName(), image.getComponent().getClassName());
        assertEquals(route.getImageUrl(), image.getStringExtra("source"));
        shadowOf(detail).clickMenuItem(R.id.menu_colofon);
        assertEquals(ColofonActivity.class.getName(), next(detail));
        shadowOf(detail).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), next(detail));
    }

    @Test
    public void theImageAndDirectionsWaitForARouteWithAStart() throws Exception {
        // An unknown route id: the image click only has to pass without throwing.
        CrossbillDetailActivity detail = open("onRouteSelected", "unknown-route");
        detail.findViewById(R.id.routedetailimage).performClick();
        detail = open("onRouteSelected", AMELAND);
        // With no starting spots, the directions item starts nothing.
        detail.route.getStartingSpots().clear();
        shadowOf(detail).clickMenuItem(R.id.menu_route_detail_directions);
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void theClassicDetailOffersTheDownloadOnItsStartButtonAndMenu() {
        RouteDetailActivity detail = Robolectric.buildActivity(RouteDetailActivity.class,
                new Intent().putExtra("nl.solleria.jimbo.route.id", TEXEL)).setup().get();
        // The classic screen shows this size label on its start button and on its download/update
        // menu item.
        String download = "Download (" + FormatUtils.humanReadableByteCount(routes.getPackageFromId(TEXEL).getDataLinks(), true) + ")";
        assertEquals(download, text(detail, R.id.startroute));
        assertEquals(download, detail.menu.findItem(R.id.menu_route_detail_download_update).getTitle());
        assertFalse(detail.menu.findItem(R.id.menu_route_detail_wandelen).isVisible());
        assertFalse(shown(detail, R.id.downloadroute) || shown(detail, R.id.updateroute));
        detail.findViewById(R.id.startroute).performClick();
        // Idles the looper so the work posted by the click runs before the state is read.
        ShadowLooper.idleMainLooper();
        assertEquals(Package.State.DOWNLOADING, state(TEXEL));
        assertTrue(detail.menu.findItem(R.id.menu_route_detail_cancel).isVisible());
    }

    @Test
    public void downloadingWalkingAndDeletingFromTheDetail() throws Exception {
        CrossbillDetailActivity detail = open("onRouteSelected", TEXEL);
        detail.findViewById(R.id.downloadroute).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Package.State.DOWNLOADING, state(TEXEL));
        assertTrue(shown(detail, R.id.download_progress_bar) && shown(detail, R.id.cancel_route));
        // While the download runs, the download button can no longer be clicked.
        assertFalse(detail.findViewById(R.id.downloadroute).isClickable());

        // Runs the download service, after which the bar reads 100 out of 100 and the
        // installed-route controls show.
        RouteServerRule.runStartedService(RouteBackgroundDownloadService.class);
        ProgressBar progress = detail.findViewById(R.id.download_progress_bar);
        assertEquals(100, progress.getProgress());
        assertEquals(100, progress.getMax());
        assertTrue(shown(detail, R.id.startroute) && shown(detail, R.id.delete_route) && shown(detail, R.id.legend));
        assertFalse(shown(detail, R.id.downloadroute) || shown(detail, R.id.cancel_route) || shown(detail, R.id.download_progress_bar));

        // Dialogs are reset first, so a null latest dialog means the notification opened none.
        ShadowAlertDialog.reset();
        assertTrue("an ended download's notification asks nothing", tapDownloadNotification().isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        detail.findViewById(R.id.startroute).performClick();
        Intent walk = shadowOf(detail).getNextStartedActivity();
        assertEquals(app().getIntentForActivity("onRouteGo").getComponent(), walk.getComponent());
        assertEquals(TEXEL, walk.getStringExtra("nl.solleria.jimbo.route.id"));
        detail.findViewById(R.id.legend).performClick();
        assertTrue(shown(detail, R.id.routepointsFilter));

        detail.findViewById(R.id.delete_route).performClick();
        // Negative keeps the package installed; positive deletes it on its own time, so the state
        // is awaited.
        answer(app().getString(R.string.delete_route_yn), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Package.State.INSTALLED, state(TEXEL));
        detail.findViewById(R.id.delete_route).performClick();
        answer(app().getString(R.string.delete_route_yn), DialogInterface.BUTTON_POSITIVE);
        await(() -> state(TEXEL) == Package.State.NOT_INSTALLED);
        assertFalse(routes.getPackagePath(TEXEL).exists());
        assertTrue(shown(detail, R.id.downloadroute) && !shown(detail, R.id.delete_route));
    }

    @Test
    public void anUpdateIsOfferedWhenTheServerHasANewerVersion() throws Exception {
        routes.startInstalling(routes.getPackageFromId(AMELAND));
        RouteServerRule.runStartedService(RouteBackgroundDownloadService.class);
        // Version 1 is installed before the server file moves to version 2.
        server.edit("routes/ameland.json", "\"version\": 1", "\"version\": 2");
        // Clearing the list lets the await below wait for the list that startUpdatingFromOnline
        // fetches.
        blackboard().putVariable(RouteService.ROUTES, null);
        routes.startUpdatingFromOnline();
        await(() -> blackboard().getVariable(RouteService.ROUTES));

        CrossbillDetailActivity detail = open("onRouteSelected", AMELAND);
        assertTrue(shown(detail, R.id.updateroute) && shown(detail, R.id.startroute));
        assertTrue(text(detail, R.id.updateroute).startsWith("Bijwerken ("));
        detail.findViewById(R.id.updateroute).performClick();
        RouteServerRule.runStartedService(RouteBackgroundDownloadService.class);
        // Pressing update and running the service leaves version 2 installed.
        assertEquals(2, routes.getPackageFromId(AMELAND).getInstalledMeta().getVersion());
        assertFalse(shown(detail, R.id.updateroute));
    }

    @Test
    public void aDownloadIsCancelledOnlyAfterTheUserConfirms() throws Exception {
        CrossbillDetailActivity detail = open("onRouteSelected", TEXEL);
        detail.findViewById(R.id.downloadroute).performClick();
        ShadowLooper.idleMainLooper();

        // from the download notification
        Activity fromNotification = tapDownloadNotification();
        // Negative sends no cancel, yet the notification's activity still finishes; after a second
        // tap, positive broadcasts TEXEL.
        answer(app().getString(R.string.package_download_cancel_title), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(cancelled.isEmpty() && fromNotification.isFinishing());
        tapDownloadNotification();
        answer(app().getString(R.string.package_download_cancel_title), DialogInterface.BUTTON_POSITIVE);
        assertEquals(TEXEL, cancelled.get(0));

        // from the detail screen
        detail.findViewById(R.id.cancel_route).performClick();
        // The detail screen asks with its own confirmation text; negative leaves the one earlier
        // cancel as the only one.
        answer(app().getString(R.string.cancel_confirmation), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, cancelled.size());
        detail.findViewById(R.id.cancel_route).performClick();
        answer(app().getString(R.string.cancel_confirmation), DialogInterface.BUTTON_POSITIVE);
        assertEquals(TEXEL, cancelled.get(1));
    }

    /**
     * Fires the content intent of notification 42 and asserts that it starts
     * PackageCancelNotificationActivity. It then builds that activity from the same intent and
     * returns it.
     */
    static Activity tapDownloadNotification() throws Exception {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(42);
        notification.contentIntent.send();
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(PackageCancelNotificationActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PackageCancelNotificationActivity.class, intent).setup().get();
    }

    @Test
    public void theBaseVariantDetailHasTemplatePagesAndAStateButton() throws Exception {
        nl.solleria.jimbo.route.basevariant.RouteDetailActivity detail = Robolectric.buildActivity(
                nl.solleria.jimbo.route.basevariant.RouteDetailActivity.class,
                new Intent().putExtra("nl.solleria.jimbo.route.id", TEXEL)).setup().get();
        ViewGroup pages = detail.findViewById(R.id.viewpager);
        // The view pager's first page holds the route HTML and its second the characteristics.
        String route = html(pages.getChildAt(0)), characteristics = html(pages.getChildAt(1));
        assertTrue(route, route.contains("color: #2e7d32;") && route.contains("Startpunt: Parkeerplaats De Koog"));
        assertTrue(characteristics, characteristics.contains("<dt>Horeca</dt>\n<dd>In De Koog</dd>"));
        assertEquals("Kenmerken", ((android.support.design.widget.TabLayout) detail.findViewById(R.id.detailTabLayout)).getTabAt(1).getText());

        ImageView fab = detail.findViewById(R.id.fab);
        // The floating button's icon follows the package state: update before install, clear while
        // downloading, map once installed.
        assertEquals(R.drawable.ic_update_icon_white, shadowOf(fab.getDrawable()).getCreatedFromResId());
        fab.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.ic_clear_white_24dp, shadowOf(fab.getDrawable()).getCreatedFromResId());
        RouteServerRule.runStartedService(RouteBackgroundDownloadService.class);
        assertEquals(R.drawable.ic_map_white_24dp, shadowOf(fab.getDrawable()).getCreatedFromResId());
        // The base variant's screen is a RouteDetailActivity of this package; its menu is read
        // through that type.
        RouteDetailActivity screen = detail;
        assertTrue(screen.menu.findItem(R.id.menu_route_detail_delete).isVisible());
        assertFalse(screen.menu.findItem(R.id.menu_route_detail_download_update).isVisible());
        fab.performClick();
        // Once installed, the button starts a screen with the route id as extra.
        assertEquals(TEXEL, shadowOf(detail).getNextStartedActivity().getStringExtra("nl.solleria.jimbo.route.id"));
    }
}

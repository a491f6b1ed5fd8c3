/*
 * Robolectric tests for the start screen and the route selection screens: the splash, the
 * list-and-map screen with its sort and filter panel, the base variant with tabs and a search
 * dialog, and the plain list. Each test runs against RouteServerRule, which serves three routes
 * and gives access to the blackboard and to the app's services. State flows through blackboard
 * variables such as routes.routes and routes.filter, which tests both read and write to drive the
 * screens. The helpers start activities from intents and await values by advancing the main looper
 * while background work finishes. They read route names and labels straight from adapters, and
 * draw or tap the osmdroid map.
 */
package nl.solleria.jimbo.route.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import nl.solleria.jimbo.RouteServerRule;
import nl.solleria.jimbo.overlay.ZoomingMarkerClusterer;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.route.services.RouteFilter;
import nl.solleria.jimbo.route.services.RouteService;
import nl.solleria.jimbo.services.LocationTrackingService;
import nl.solleria.jimbo.services.OfflinePackageService;
import nl.solleria.jimbo.services.Service;

import static nl.solleria.jimbo.RouteServerRule.blackboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs J1 to J7: the start and the route selection screens against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteSelectionTest {

    /**
     * The three routes' names in the order the lists show them before any sort.
     */
    static final String AMELAND = "Ameland: around Hollum", TERSCHELLING = "Terschelling: Brandaris and Noordsvaarder",
            TEXEL = "Texel: dunes and lighthouse";

    /**
     * A new rule per test; it serves the route files and holds the blackboard and the services
     * used below.
     */
    @Rule
    public RouteServerRule server = new RouteServerRule();

    @Test
    public void splashShowsTheVersionSyncsAndOpensRouteSelection() {
        Context app = RuntimeEnvironment.getApplication();
        // The launcher intent resolves to the splash, which start() builds by its class name.
        SplashActivity splash = (SplashActivity) start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertEquals("v1.5.5-release", ((TextView) splash.findViewById(R.id.version)).getText().toString());

        Intent next = await(() -> shadowOf(splash).getNextStartedActivity());
        // the synced routes reach the list, also when the splash moved on before the sync ended
        await(() -> ((List<?>) blackboard().getVariable("routes.routes")).size() == 3);
        // Looked up here so the rule destroys these services after the test.
        destroyStartedServices();
        assertEquals(RouteListAndMapActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The offline package sync must also have stored its result.
        assertNotNull(blackboard().getVariable("offline_packages.packages"));
    }

    @Test
    public void splashMovesOnAfterAPauseWithoutAStop() {
        Context app = RuntimeEnvironment.getApplication();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).create().start();
        // Waits until both the route sync and the offline package sync report finish.
        RouteServerRule.await(() -> blackboard().getVariable("routes.sync-status") == Service.SyncStatus.finish
                && blackboard().getVariable("offline_packages.package-sync-state") == Service.SyncStatus.finish);
        // both syncs ended within the splash's duration; then a dialog covers it for a moment
        splash.get().runnableTimer = System.currentTimeMillis();
        // Lifecycle is resumed, paused and resumed again with no stop, as when a dialog briefly
        // covers the screen; the splash must still start the next one.
        splash.postCreate(null).resume().pause().resume();
        Intent next = await(() -> shadowOf(splash.get()).getNextStartedActivity());
        destroyStartedServices();
        assertEquals(RouteListAndMapActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void listShowsTheRoutesAndARowOpensItsRoute() {
        RouteListAndMapActivity activity = launch();
        ListView list = activity.findViewById(R.id.routesList);
        assertEquals(Arrays.asList(AMELAND, TERSCHELLING, TEXEL), names(list));
        // getView builds the third row, Texel, straight from the adapter with no layout pass.
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("12 km, ongeveer 3 uur", text(row, R.id.routelength));
        assertEquals("Parkeerplaats De Koog", text(row, R.id.routeStartLocation));
        assertEquals(View.VISIBLE, row.findViewById(R.id.toDownloadRouteIcon).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.downloadedRouteIcon).getVisibility());

        // Position and id are both 2, the Texel row.
        list.performItemClick(row, 2, 2);
        assertOpens(activity, "texel-duinen");
    }

    @Test
    public void mapShowsClusteredMarkersAndATooltipThatOpensTheRoute() {
        RouteListAndMapActivity activity = launch();
        ((ViewGroup) activity.findViewById(R.id.stateSwitcher)).getChildAt(1).performClick();
        run(100);
        assertEquals(View.GONE, activity.findViewById(R.id.routesList).getVisibility());
        ViewGroup routesMap = activity.findViewById(R.id.routesMap);
        assertEquals(View.VISIBLE, routesMap.getVisibility());
        MapView map = (MapView) routesMap.getChildAt(0);
        // The clusterer is the last overlay added to the map.
        ZoomingMarkerClusterer clusterer = (ZoomingMarkerClusterer) map.getOverlays().get(map.getOverlays().size() - 1);
        assertEquals(3, clusterer.getItems().size());

        // Clusters are computed by a drawing pass, so the map is drawn into a bitmap first; at the
        // first zoom the three markers stay apart.
        draw(map);
        assertEquals(3, clusterer.reversedClusters().size());
        Marker texel = clusterer.getItems().get(2);
        Point point = map.getProjection().toPixels(texel.getPosition(), null);
        // Taps 10 pixels above the Texel marker's projected position, then runs the looper a
        // second.
        tap(map, point.x, point.y - 10);
        // The tooltip is the last child added to the map container.
        View tooltip = routesMap.getChildAt(routesMap.getChildCount() - 1);
        assertEquals(View.VISIBLE, tooltip.getVisibility());
        assertEquals(TEXEL, text(tooltip, R.id.routename));
        tooltip.performClick();
        assertOpens(activity, "texel-duinen");
        // Waits a second past the autohide delay so the tooltip has had time to hide itself.
        run(activity.getResources().getInteger(R.integer.AUTOHIDE_DELAY) + 1000);
        assertEquals("hides by itself", View.GONE, tooltip.getVisibility());

        // At zoom 4 the three markers fall into one cluster of size 3.
        map.getController().setZoom(4.0);
        draw(map);
        assertEquals("zoomed out, the markers are one cluster", 1, clusterer.reversedClusters().size());
        assertEquals(3, clusterer.reversedClusters().get(0).getSize());
    }

    @Test
    public void sortFilterPanelReordersNarrowsAndCounts() {
        RouteListAndMapActivity activity = launch();
        ListView list = activity.findViewById(R.id.routesList);
        View panel = activity.findViewById(R.id.routesSortFilter);
        // Hidden as INVISIBLE, not GONE, until the sort_filter menu item shows it.
        assertEquals(View.INVISIBLE, panel.getVisibility());
        shadowOf(activity).clickMenuItem(R.id.sort_filter);
        assertEquals(View.VISIBLE, panel.getVisibility());

        ListView sorts = panel.findViewById(R.id.sortListView);
        assertEquals(Arrays.asList("Nabijheid", "Alfabet", "Lengte"), labels(sorts));
        // Position 2, Lengte, sorts by length: Ameland, Texel, Terschelling, and stores "Length"
        // under "sort".
        sorts.performItemClick(null, 2, 2);
        await(() -> names(list).equals(Arrays.asList(AMELAND, TEXEL, TERSCHELLING)));
        assertEquals("Length", RouteServerRule.app().getSharedPreferences().getString("sort", null));
        // Proximity needs a location, and none is known yet, so an alert explains that instead.
        sorts.performItemClick(null, 0, 0);
        assertEquals("Je locatie is nog niet bepaald.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ListView filters = panel.findViewById(R.id.filterListView);
        List<String> labels = labels(filters);
        // containsAll only checks these labels with their counts; order and any other labels are
        // not checked.
        assertTrue(labels.toString(), labels.containsAll(Arrays.asList("Alles (3)", "Wandelen (2)", "Fietsen (1)", "Paardrijden (1)", "Nature (2)")));
        filters.performItemClick(null, labels.indexOf("Fietsen (1)"), 0);
        await(() -> names(list).equals(Arrays.asList(TERSCHELLING)));

        ((ViewGroup) activity.findViewById(R.id.downloadedSwitcher)).getChildAt(1).performClick();
        await(() -> list.getAdapter().getCount() == 0);
        assertTrue(((RouteFilter) blackboard().getVariable("routes.filter")).isFilterInstalled());
    }

    @Test
    public void searchDialogOfTheBaseVariantNarrowsTheList() {
        nl.solleria.jimbo.route.basevariant.RouteListAndMapActivity activity = startBaseVariant();
        ListView list = activity.findViewById(R.id.routeList);
        shadowOf(activity).clickMenuItem(R.id.sort_filter);
        run(100);
        // The dialog fragment is found by its tag after the menu click and a 100 ms run.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("searchSortFilter");
        View view = dialog.getView();
        assertEquals(Arrays.asList("0 - 5 km", "5 - 15 km", "> 15 km"), chips(view.findViewById(R.id.lengthFilterView)));
        assertEquals(Arrays.asList("Nabijheid", "Alfabet", "Lengte"), chips(view.findViewById(R.id.sortView)));

        // a selected theme chip, and the reset clears it at once
        RecyclerView themes = view.findViewById(R.id.themeFilterView);
        // The filter is read, changed and put back, so the screens watching routes.filter see the
        // new theme.
        RouteFilter filter = blackboard().getVariable("routes.filter");
        filter.setThemeIds(Arrays.asList("theme-nature"));
        blackboard().putVariable("routes.filter", filter);
        // The lambda returns null while the Nature (2) chip is missing, which keeps await polling;
        // an index of 0 is returned, since only null and FALSE count as not yet.
        int nature = await(() -> chips(themes).indexOf("Nature (2)") >= 0 ? chips(themes).indexOf("Nature (2)") : null);
        await(() -> selected(themes, nature));
        // The reset must clear the chip's selection at once, with no looper run in between.
        view.findViewById(R.id.emptyFilter).performClick();
        assertFalse(selected(themes, nature));

        EditText searchText = view.findViewById(R.id.searchText);
        // The search runs on the IME search action; only Texel matches this text.
        searchText.setText("vuurtor");
        searchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(() -> names(list).equals(Arrays.asList(TEXEL)));

        // showRoutes closes the dialog, which after a looper run is no longer added.
        view.findViewById(R.id.showRoutes).performClick();
        run(100);
        assertFalse(dialog.isAdded());
    }

    @Test
    public void baseVariantRowOfARouteWithAThumbnailAlone() throws Exception {
        // Removes Ameland's imageUrl entry from the served route file before the screen loads, so
        // its row has to be built from the thumbnail alone.
        server.edit("routes/ameland.json", "\"imageUrl\": \"images/ameland-hollum.png\", ", "");
        ListView list = startBaseVariant().findViewById(R.id.routeList);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(AMELAND, text(row, R.id.routename));
    }

    @Test
    public void plainListSortsByItsMenu() {
        // Fetched before the screen starts so the rule has the route service and destroys it after
        // the test.
        server.service("RouteService", RouteService.class);
        RouteListActivity activity = (RouteListActivity) start(new Intent(RouteServerRule.app(), RouteListActivity.class));
        ListView list = activity.findViewById(R.id.routeList);
        await(() -> names(list).equals(Arrays.asList(AMELAND, TERSCHELLING, TEXEL)));

        shadowOf(activity).clickMenuItem(R.id.menu_sort_by_length);
        await(() -> names(list).equals(Arrays.asList(AMELAND, TEXEL, TERSCHELLING)));
        // A fresh RoboMenu filled by onCreateOptionsMenu shows which sort item the screen checks
        // now.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_sort_by_length).isChecked());
        assertFalse(menu.findItem(R.id.menu_sort_by_name).isChecked());

        // After sorting by length, position 1 is Texel.
        list.performItemClick(null, 1, 1);
        assertOpens(activity, "texel-duinen");
    }

    @Test
    public void plainListLeftBeforeAFixLeavesNoLocationRequest() {
        server.service("RouteService", RouteService.class);
        LocationTrackingService tracking = server.service("LocationTrackingService", LocationTrackingService.class);
        // Created and destroyed at once, before any location fix could arrive; no location updates
        // may stay active.
        Robolectric.buildActivity(RouteListActivity.class).setup().destroy();
        assertFalse(tracking.locationUpdatesActive());
    }

    @Test
    public void baseVariantTabsAndNoResults() {
        nl.solleria.jimbo.route.basevariant.RouteListAndMapActivity activity = startBaseVariant();
        TabLayout tabs = activity.findViewById(R.id.listMapTabLayout);
        assertEquals("Lijst", tabs.getTabAt(0).getText());
        assertEquals("Kaart", tabs.getTabAt(1).getText());
        tabs.getTabAt(1).select();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());

        ListView list = activity.findViewById(R.id.routeList);
        View noResults = activity.findViewById(R.id.noResults);
        assertEquals(View.GONE, noResults.getVisibility());
        RouteFilter filter = blackboard().getVariable("routes.filter");
        // "nergens" matches no route, so the noResults view shows; a null search text brings the
        // three back.
        filter.setSearchText("nergens");
        blackboard().putVariable("routes.filter", filter);
        await(() -> noResults.getVisibility() == View.VISIBLE);

        filter.setSearchText(null);
        blackboard().putVariable("routes.filter", filter);
        await(() -> list.getAdapter().getCount() == 3);
        // Position 0 is Ameland.
        list.performItemClick(null, 0, 0);
        assertOpens(activity, "ameland-hollum");
    }

    /** The launcher started as a user would; the screen the splash moves on to. */
    RouteListAndMapActivity launch() {
        Context app = RuntimeEnvironment.getApplication();
        // The launch intent starts the splash; the intent it starts next is then built the same
        // way.
        Activity splash = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        RouteListAndMapActivity activity = (RouteListAndMapActivity) start(await(() -> shadowOf(splash).getNextStartedActivity()));
        destroyStartedServices();
        await(() -> names(activity.findViewById(R.id.routesList)).size() == 3);
        return activity;
    }

    /** The services the splash started are destroyed after the test, which unregisters their receivers. */
    void destroyStartedServices() {
        // Fetched only so that the rule destroys them after the test.
        server.service("RouteService", RouteService.class);
        server.service("OfflinePackageService", OfflinePackageService.class);
    }

    nl.solleria.jimbo.route.basevariant.RouteListAndMapActivity startBaseVariant() {
        nl.solleria.jimbo.route.basevariant.RouteListAndMapActivity activity = (nl.solleria.jimbo.route.basevariant.RouteListAndMapActivity)
                start(new Intent(RouteServerRule.app(), nl.solleria.jimbo.route.basevariant.RouteListAndMapActivity.class));
        server.service("RouteService", RouteService.class);
        await(() -> names(activity.findViewById(R.id.routeList)).size() == 3);
        return activity;
    }

    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) {
        try {
            // The activity class comes from the intent's component; a missing class fails the test
            // through AssertionError.
            return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void assertOpens(Activity activity, String routeId) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each started intent
        // can be checked once.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The route's id must be in the intent extra and on the blackboard under the same key.
        assertEquals("nl.solleria.jimbo.crossbill.CrossbillDetailActivity", intent.getComponent().getClassName());
        assertEquals(routeId, intent.getStringExtra("nl.solleria.jimbo.route.id"));
        assertEquals(routeId, blackboard().getVariable("nl.solleria.jimbo.route.id"));
    }

    /** Runs the main looper (its clock too) until the value is there, while background work goes on. */
    static <T> T await(Supplier<T> value) {
        // A 20 second wall-clock deadline; each round idles the looper 50 ms and sleeps up to 50
        // ms before checking again.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            run(50);
            T result = value.get();
            // Only null and Boolean.FALSE mean not yet; TRUE, 0, an empty list or any other value
            // is returned.
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
        }
        // fail throws, so the return is never reached; the compiler still needs one.
        fail("timed out");
        return null;
    }

    static void run(long millis) {
        // Advances the looper's clock by millis, running what falls due, then sleeps at most 50 ms
        // of real time so background threads can progress.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(Math.min(millis, 50));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A missing adapter gives an empty list, so awaits on names keep polling until the adapter
        // is set.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Items must be Route objects; the localized name is what the rows show.
            names.add(((Route) adapter.getItem(i)).getName().getLocalizedValue());
        }
        return names;
    }

    static List<String> labels(ListView list) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built afresh by getView with no view to reuse.
            labels.add(text(list.getAdapter().getView(i, null, list), R.id.sortFilterLabel));
        }
        return labels;
    }

    static List<String> chips(RecyclerView chips) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < chips.getAdapter().getItemCount(); i++) {
            // A new view holder of type 0 is created and bound for every position, so off-screen
            // chips are read as well.
            RecyclerView.ViewHolder holder = chips.getAdapter().createViewHolder(chips, 0);
            chips.getAdapter().bindViewHolder(holder, i);
            labels.add(text(holder.itemView, R.id.chip_name));
        }
        return labels;
    }

    /**
     * Binds a new holder at the position and reports whether its chip_name view is selected.
     */
    static boolean selected(RecyclerView chips, int position) {
        RecyclerView.ViewHolder holder = chips.getAdapter().createViewHolder(chips, 0);
        chips.getAdapter().bindViewHolder(holder, position);
        return holder.itemView.findViewById(R.id.chip_name).isSelected();
    }

    static void draw(View view) {
        // The view must already have a width and height, since createBitmap rejects zero sizes.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    static void tap(View view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        // The down and up events fall at the same point with event times 50 ms apart; the
        // following run lets the tap's posted work finish.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        run(1000);
    }
}

/*
 * Tests spot lookup from HTTP through to list views. A route server is started on the default port
 * before each test and serves the sample catalogue in stubs/catalogue. GetSpotsTask and
 * SpotRetrievalTask run through Received, which records start, end and result or error; the ids
 * helper checks that order and reduces results to their ids. SpotsQuery URL building is checked
 * without the network. The adapter and list tests measure and lay out a 480 by 800 list, so rows
 * exist as children.
 */
package nl.solleria.jimbo.spot;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import nl.solleria.jimbo.BaseListAdapter2;
import nl.solleria.jimbo.MarkerFactory;
import nl.solleria.jimbo.ObjectsListView;
import nl.solleria.jimbo.SpotBaseAdapter;
import nl.solleria.jimbo.client.Received;
import nl.solleria.jimbo.general.BoundingBox;
import nl.solleria.jimbo.general.GeoPoint;
import nl.solleria.jimbo.general.categorisation.Category;
import nl.solleria.jimbo.general.categorisation.CategoryFilter;
import nl.solleria.jimbo.objects.Image;
import nl.solleria.jimbo.objects.Spot;
import nl.solleria.jimbo.objects.SpotResult;
import routeserver.RouteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/**
 * L1: spots from the server stand-in over the shipped sample catalogue.
 */
@RunWith(RobolectricTestRunner.class)
public class SpotsTest {

    static final String BASE = "127.0.0.1:8765/api/spots/";
    RouteServer server;

    @Before
    public void startServer() throws Exception {
        // A fresh server per test, stopped in stopServer so the port is free again for the next
        // test.
        server = new RouteServer(RouteServer.DEFAULT_PORT, new File("stubs/catalogue")).start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static SpotsFilter.SpotFilterBuilder filter() {
        return new SpotsFilter.SpotFilterBuilder();
    }

    static List<String> ids(SpotsFilter filter) throws Exception {
        Received<List<SpotResult>> received = new Received<>();
        // Fills received with the callbacks and result of one task run for this filter.
        Received.run(new GetSpotsTask(new HttpSpotProvider(BASE), received), filter);
        // Any other sequence, such as an error instead of a result, fails here before the results
        // are read.
        assertEquals(Arrays.asList("start", "end", "result"), received.calls);
        List<String> ids = new ArrayList<>();
        for (SpotResult result : received.result) {
            ids.add(result.getSpot().getUsoId());
        }
        return ids;
    }

    static SpotsFilter byIds(String... ids) {
        // Sets only a count of 50, the id list and an empty extra-parameter map; the other object
        // arguments are null.
        return new SpotsFilter(null, null, null, null, 50, 0, null, Arrays.asList(ids), new HashMap<String, String>());
    }

    /** A category with one filter. */
    public static Category category(String name, String value) {
        // Name and value become one request parameter, for example roles=uso.db.model.MuseumRole
        // as in the query test.
        CategoryFilter categoryFilter = new CategoryFilter();
        categoryFilter.setName(name);
        categoryFilter.setValue(value);
        // The category is constructed from the same value as its filter.
        Category category = new Category(value);
        category.setFilters(new CategoryFilter[]{categoryFilter});
        return category;
    }

    @Test
    public void getSpotsTaskFindsSpotsNearAPointInABoxByIdsAndByText() throws Exception {
        // nearest first, within the server's radius: Vlieland (12 km) and Lauwersoog are out
        assertEquals(Arrays.asList("s2", "s1"), ids(filter().location(new GeoPoint(53.3605, 5.2210)).build()));
        // The bounding box holds three catalogue spots, returned as s1, s2, s3.
        assertEquals(Arrays.asList("s1", "s2", "s3"),
                ids(filter().boundingBox(new BoundingBox(new GeoPoint(53.2, 5.0), new GeoPoint(53.37, 5.3))).build()));
        // Asked for s4 then s1 but returned as s1, s4, so results do not follow the order of the
        // requested ids.
        assertEquals(Arrays.asList("s1", "s4"), ids(byIds("s4", "s1")));
        // every word must match; a match in the name weighs more than one in the description
        assertEquals(Arrays.asList("s4", "s3"), ids(filter().search("Wadden").build()));
        assertEquals(Collections.emptyList(), ids(filter().search("wadden museum").build()));
    }

    @Test
    public void categoryFiltersCountAndLanguageNarrowTheList() throws Exception {
        List<Category> culture = Arrays.asList(category("roles", "uso.db.model.MuseumRole"), category("roles", "uso.db.model.MonumentRole"));
        // The museum category alone matches s2 and s4.
        assertEquals(Arrays.asList("s2", "s4"), ids(filter().categories(culture.subList(0, 1)).build()));
        // Two categories match either role, which adds s1.
        assertEquals(Arrays.asList("s1", "s2", "s4"), ids(filter().categories(culture).build()));
        // nrResults(2) cuts the same three matches to the first two.
        assertEquals(Arrays.asList("s1", "s2"), ids(filter().categories(culture).nrResults(2).build()));

        // Asking for en, with nl and en as the languages, must make the default localized name
        // come back in English.
        List<SpotResult> results = new HttpSpotProvider(BASE).getList(
                filter().location(new GeoPoint(53.3605, 5.2210)).language("en", new String[]{"nl", "en"}).build());
        assertEquals("Shipwreck museum", results.get(0).getSpot().getLocalizedNames().getDefaultValue());
    }

    @Test
    public void spotRetrievalTaskGetsTheSpotOfAnIdAndAnUnknownOneIsAnError() throws Exception {
        Received<Spot> received = new Received<>();
        Received.run(new SpotRetrievalTask(new HttpSpotProvider(BASE), received), "s1");
        Spot spot = received.result;
        assertEquals("s1", spot.getUsoId());
        // The 1e-9 tolerance compares the parsed longitude as a double.
        assertEquals(5.2150, spot.getLocation().getLng(), 1e-9);
        assertEquals("+31 562 000001", spot.getContactInfo().getPhone());
        assertEquals("uso.db.model.MonumentRole", spot.getRoles().get(0).getClazz());

        Received<Spot> missing = new Received<>();
        // s9 is not in the catalogue, so the task must end with an error and leave the result
        // null.
        Received.run(new SpotRetrievalTask(new HttpSpotProvider(BASE), missing), "s9");
        assertEquals(Arrays.asList("start", "end", "error"), missing.calls);
        assertNull(missing.result);
    }

    @Test
    public void aSpotAndARoleCategoryShowTheirRoleIcons() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Received<Spot> monument = new Received<>();
        Received.run(new SpotRetrievalTask(new HttpSpotProvider(BASE), monument), "s1");
        // A single pixel at (20, 25) of the preview is compared with the colour expected for s1's
        // role.
        assertEquals(0xffbf6000, monument.result.getPreview(context).getPixel(20, 25));

        ImageView icon = new ImageView(context);
        // The drawable is read right after this call, so the icon must already be set when it
        // returns.
        MarkerFactory.loadIconForCategory(category("roles", "uso.db.model.MuseumRole"), icon, context);
        assertEquals(0xff7b1fa2, ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(20, 25));
    }

    @Test
    public void theQueryCarriesEachParameter() {
        BoundingBox box = new BoundingBox(new GeoPoint(53.25, 5.0), new GeoPoint(53.5, 5.5));
        // Every option is set; an extraParams entry is written as name|value.
        SpotsFilter all = filter().location(new GeoPoint(53.5, 5.25)).boundingBox(box).search("oude toren").nrResults(20)
                .categories(Collections.singletonList(category("roles", "uso.db.model.MuseumRole")))
                .extraParams(new String[]{"site|wadden"}).language("nl", new String[]{"nl", "en"}).build();
        // Parameters appear in this order: location, count, search with its space as %20,
        // sort=relevance next to the search, the category roles, the extra parameter, then
        // language. The box is left out because a location is set.
        assertEquals("http://127.0.0.1:8765/api/spots/?location.lat=53.5&location.lng=5.25&count=20&search.all=oude%20toren"
                + "&sort=relevance&roles=uso.db.model.MuseumRole&site=wadden&language=nl", new SpotsQuery(BASE, all).buildRequestURL());
        // without a location the box is sent; ids replace the search and the categories; no count for 0
        SpotsFilter byIds = new SpotsFilter(null, box, all.getCategories(), "toren", 0, 0, null, Arrays.asList("s1", "s2"), all.getExtraParams());
        // The ids are joined with a semicolon after each one, encoded as %3B. The BoundingBox was
        // built southwest first but is sent northeast first, and with no language set none is
        // sent.
        assertEquals("http://127.0.0.1:8765/api/spots/?bbox.ne.lat=53.5&bbox.ne.lng=5.5&bbox.sw.lat=53.25&bbox.sw.lng=5.0"
                + "&ids=s1%3Bs2%3B&site=wadden", new SpotsQuery(BASE, byIds).buildRequestURL());
        // an extra parameter without a value is sent empty
        assertEquals("", filter().extraParams(new String[]{"site"}).build().getExtraParams().get("site"));
    }

    @Test
    public void spotBaseAdapterShowsTheSpotList() {
        Context context = RuntimeEnvironment.getApplication();
        ListView list = new ListView(context);
        // Copied into an ArrayList because the adapter constructor takes one.
        list.setAdapter(new SpotAdapter(context, new ArrayList<>(new HttpSpotProvider(BASE).getList(filter().build()))));
        // Exact measure and layout make the ListView create its visible rows without an activity.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        // All four spots of the unfiltered list must fit in 800 pixels, so four rows exist.
        assertEquals(4, list.getChildCount());
        // The fourth row, in the order the server returned the spots.
        LinearLayout row = (LinearLayout) list.getChildAt(3);
        assertEquals("Wadden visitor centre Lauwersoog", ((TextView) row.getChildAt(1)).getText().toString());
        assertNotNull(((BitmapDrawable) ((ImageView) row.getChildAt(0)).getDrawable()).getBitmap());
    }

    @Test
    public void aRecycledRowOfASpotWithoutAThumbnailKeepsTheDefaultImage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<SpotResult> spots = new HttpSpotProvider(BASE).getList(filter().build());
        Image image = new Image();
        // Only the first spot gets a thumbnail URL, pointing at the test server.
        image.setThumbnail_url("http://127.0.0.1:8765/images/s1.png");
        spots.get(0).getSpot().setImages(Collections.singletonList(image));
        SpotAdapter adapter = new SpotAdapter(context, new ArrayList<>(spots));
        // The row built for position 0 is reused as convertView for position 1, as ListView
        // recycling does; any load started for spot 0 must not replace the image shown for spot 1.
        View row = adapter.getView(1, adapter.getView(0, null, null), null);
        Drawable shown = ((ImageView) ((LinearLayout) row).getChildAt(0)).getDrawable();
        // Runs the main looper for about three seconds, sleeping 50 ms between passes, so an image
        // load from the server has time to finish and post its result.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
        }
        // The very same drawable object as right after binding.
        assertSame(shown, ((ImageView) ((LinearLayout) row).getChildAt(0)).getDrawable());
    }

    @Test
    public void objectsListViewReportsTheSpotTapped() {
        Context context = RuntimeEnvironment.getApplication();
        ObjectsListView<SpotResult> list = new ObjectsListView<>(context, null);
        // simple_list_item_1 inflates a single TextView as the whole row, which is why the binder
        // casts the view itself.
        list.setBaseListAdapter(new BaseListAdapter2<SpotResult>(context, android.R.layout.simple_list_item_1, new ArrayList<>(),
                (binderContext, view, blackboard) -> new BaseListAdapter2.Binder<SpotResult>() {
                    public void bind(SpotResult spotResult) { ((TextView) view).setText(spotResult.getSpot().getName()); }
                    public void destroy() { }
                }, null));
        List<SpotResult> tapped = new ArrayList<>();
        list.addObjectSelectedListener(spotResult -> tapped.add((SpotResult) spotResult));
        list.setObjects(new HttpSpotProvider(BASE).getList(filter().build()));
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        assertEquals("Wadden visitor centre Lauwersoog", ((TextView) list.getChildAt(3)).getText().toString());
        // Position and id are both 3; the listener must receive the spot at that position.
        list.performItemClick(list.getChildAt(3), 3, 3);
        assertEquals("Wadden visitor centre Lauwersoog", tapped.get(0).getSpot().getName());
    }

    /** A row of the spot's thumbnail and name. */
    static class SpotAdapter extends SpotBaseAdapter {

        SpotAdapter(Context context, ArrayList<SpotResult> items) {
            // Layout resource 0 because getView builds rows in code; the info-details drawable is
            // the image a spot without a thumbnail keeps.
            super(context, 0, items, android.R.drawable.ic_menu_info_details);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row already has its image and text children, so only a null convertView
            // builds new ones.
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                row = new LinearLayout(getContext());
                row.addView(new ImageView(getContext()));
                row.addView(new TextView(getContext()));
            }
            // Runs on recycled rows as well as new ones, which is what the recycling test relies
            // on.
            setImageThumbNail((ImageView) row.getChildAt(0), getSpotResult(position).getSpot());
            ((TextView) row.getChildAt(1)).setText(getSpotResult(position).getSpot().getName());
            return row;
        }
    }
}

/*
 * Exercises the library's HTTP retrieval tasks and the downloader against a RouteServer that is
 * started before each test over the stubs/catalogue directory and stopped after it. Each task gets
 * a provider aimed at a path under SERVER and a Received callback. Received.run executes the task,
 * waits for its background part and idles the main looper so the callbacks arrive; the test then
 * checks the recorded result or the order of calls. The categorisation tests also parse JSON
 * through the response handler and write it back out with its writer. The downloader test reads
 * the written files back from the TemporaryFolder.
 */
package nl.solleria.jimbo;

import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import nl.solleria.jimbo.action.ActionCategoriesRetrievalTask;
import nl.solleria.jimbo.action.ActionCategoryFilter;
import nl.solleria.jimbo.action.ActionFilter;
import nl.solleria.jimbo.action.ActionsRetrievalTask;
import nl.solleria.jimbo.action.HttpActionCategoriesProvider;
import nl.solleria.jimbo.action.HttpActionsProvider;
import nl.solleria.jimbo.client.Received;
import nl.solleria.jimbo.general.categorisation.Categorisation;
import nl.solleria.jimbo.general.categorisation.CategorisationResponseJsonHandler;
import nl.solleria.jimbo.general.categorisation.Category;
import nl.solleria.jimbo.general.categorisation.CategoryRoleFilter;
import nl.solleria.jimbo.general.categorisation.GetCategorisationTask;
import nl.solleria.jimbo.general.categorisation.HttpCategorisationProvider;
import nl.solleria.jimbo.meta.ApiVersion;
import nl.solleria.jimbo.meta.GetApiVersion;
import nl.solleria.jimbo.meta.HttpApiVersionProvider;
import nl.solleria.jimbo.objects.Action;
import nl.solleria.jimbo.objects.ActionCategory;
import nl.solleria.jimbo.objects.RelatedObject;
import nl.solleria.jimbo.related.GetRelatedObjectsTask;
import nl.solleria.jimbo.related.HttpRelatedObjectsProvider;
import nl.solleria.jimbo.related.RelatedObjectsFilter;
import nl.solleria.jimbo.spot.SpotsFilter;
import routeserver.RouteServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * L3 to L6 and L10: actions, action categories, related objects, API version, categorisation and
 * the downloader against the server stand-in over the shipped sample catalogue.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {

    /**
     * Host and port that every provider calls; the tasks reach the server only if this address is
     * where RouteServer.DEFAULT_PORT listens, so the two must agree.
     */
    static final String SERVER = "127.0.0.1:8765";
    /**
     * A relative path, so the tests must run with the project directory as the working directory;
     * the expected counts and values below come from the files served from it.
     */
    static final File CATALOGUE = new File("stubs/catalogue");

    /**
     * A fresh empty directory for each test, used both as an empty catalogue that makes requests
     * fail and as the downloader's destination.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * One test replaces this instance partway through, and stopServer stops whichever instance is
     * current.
     */
    RouteServer server;

    @Before
    public void startServer() throws Exception {
        // Every test binds the same port again, which works only because stopServer releases it
        // after the previous test.
        server = new RouteServer(RouteServer.DEFAULT_PORT, CATALOGUE).start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void actionsRetrievalTaskGetsAllActionsOrTheOneThatAnUriEndsIn() throws Exception {
        Received<List<Action>> all = new Received<>();
        // An ActionFilter with a null URI asks for the whole list, and the catalogue holds three
        // actions.
        Received.run(new ActionsRetrievalTask(new HttpActionsProvider(SERVER + "/api/actions/"), all), new ActionFilter(null));
        assertEquals(3, all.result.size());

        Received<List<Action>> one = new Received<>();
        // With a URI, only the action whose id ends that URI comes back, here id 2, still wrapped
        // in a list.
        Received.run(new ActionsRetrievalTask(new HttpActionsProvider(SERVER + "/api/actions/"), one), new ActionFilter("actions/2"));
        assertEquals(1, one.result.size());
        assertEquals(2, one.result.get(0).getId());
    }

    @Test
    public void actionCategoriesRetrievalTaskGetsTheCategoriesWithTheirActions() throws Exception {
        Received<List<Category>> received = new Received<>();
        Received.run(new ActionCategoriesRetrievalTask(new HttpActionCategoriesProvider(SERVER + "/api/action_categories/"), received),
                new ActionCategoryFilter());
        // The list is typed as Category but holds ActionCategory objects, hence the cast; index 1
        // relies on the order in which the categories are served.
        ActionCategory nature = (ActionCategory) received.result.get(1);
        assertEquals("nature", nature.getId());
        assertEquals("Help nature", nature.getDescription().getDefaultValue());
        // Action ids come back as Integers, so the expected list is built from int literals.
        assertEquals(Arrays.asList(2, 3), nature.getActionIds());
    }

    @Test
    public void getRelatedObjectsTaskGetsTheObjectsRelatedToAnIdWhoseSpotsASpotsFilterTakes() throws Exception {
        Received<List<RelatedObject>> received = new Received<>();
        // Asks for what is related to id e1: three objects, the last of which is an event.
        Received.run(new GetRelatedObjectsTask(new HttpRelatedObjectsProvider(SERVER + "/api/related/"), received),
                new RelatedObjectsFilter("e1"));
        assertEquals(3, received.result.size());
        assertEquals("uso.db.model.Event", received.result.get(2).getClazz());
        // Only two ids come out of the three related objects, so the builder takes the spots and
        // leaves the Event at index 2 out.
        assertEquals(Arrays.asList("s1", "s2"), new SpotsFilter.SpotFilterBuilder().relatedObjects(received.result).build().getIds());

        Received<List<RelatedObject>> none = new Received<>();
        // An id with nothing related gives an empty list, not null and not an error.
        Received.run(new GetRelatedObjectsTask(new HttpRelatedObjectsProvider(SERVER + "/api/related/"), none),
                new RelatedObjectsFilter("s4"));
        assertEquals(Collections.emptyList(), none.result);
    }

    @Test
    public void getApiVersionGetsTheVersion() throws Exception {
        Received<ApiVersion> received = new Received<>();
        // GetApiVersion takes no filter, so run is called with an empty varargs parameter.
        Received.run(new GetApiVersion(new HttpApiVersionProvider(SERVER + "/api/version/"), received));
        assertEquals("2.1", received.result.getVersion());
    }

    @Test
    public void getCategorisationTaskGetsTheCategoryTree() throws Exception {
        Received<Categorisation> received = new Received<>();
        Received.run(new GetCategorisationTask(new HttpCategorisationProvider(SERVER + "/api/categorisation/"), received));
        // Root categories and their children are arrays in served order; filters keep their role
        // type, so the first museums filter must be a CategoryRoleFilter.
        Category culture = received.result.getRootCategories()[0];
        assertEquals("culture", culture.getId());
        Category museums = culture.getCategories()[0];
        assertEquals("museums", museums.getId());
        assertTrue(museums.getFilters()[0] instanceof CategoryRoleFilter);
        assertEquals("uso.db.model.MuseumRole", museums.getFilters()[0].getValue());
    }

    /**
     * Parses categorisation JSON from bytes the same way a server answer is parsed, so tests can
     * feed it rewritten or hand-written JSON.
     */
    static Categorisation categorisation(byte[] json) throws Exception {
        return new CategorisationResponseJsonHandler.ObjectResponseJsonHandler().process(new ByteArrayInputStream(json));
    }

    @Test
    public void aCategorisationWrittenAndReadBackKeepsItsSubCategories() throws Exception {
        Received<Categorisation> received = new Received<>();
        Received.run(new GetCategorisationTask(new HttpCategorisationProvider(SERVER + "/api/categorisation/"), received));
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Serialises the served tree and parses it back. The second child of culture and its
        // filter value are then checked to show that nested categories and their filters survive
        // the round trip, not just the roots.
        new CategorisationResponseJsonHandler.ObjectJsonWriter().process(written, received.result);
        Category[] culture = categorisation(written.toByteArray()).getRootCategories()[0].getCategories();
        assertEquals("monuments", culture[1].getId());
        assertEquals("uso.db.model.MonumentRole", culture[1].getFilters()[0].getValue());
    }

    @Test
    public void aLeafWithoutSubCategoriesIsPassedInFindingAndPreloadingIcons() throws Exception {
        // The icon URL points at the local server so preloadIcons can fetch it; the assertion
        // below expects the served image to be 64 pixels wide.
        String icon = "[{\"imageUrl\": \"http://" + SERVER + "/images/b.png\"}]";
        // Leaf a has neither sub-categories nor an icon, while b has an icon; find and
        // preloadIcons must walk past such leaves without failing.
        Categorisation leaves = categorisation(("{\"rootCategories\": [{\"id\": \"a\"}, {\"id\": \"b\", \"icon\": " + icon + "}]}")
                .getBytes(StandardCharsets.UTF_8));
        assertEquals("b", leaves.find("b").getId());
        // Preloading happens in the background, so await idles the main looper until a bitmap for
        // b is available.
        leaves.preloadIcons(RuntimeEnvironment.getApplication());
        assertEquals(64, RouteServerRule.await(() -> leaves.getIconForCategoryId("b")).getWidth());
    }

    @Test
    public void aNon200AnswerReachesTheCallbackAsAnError() throws Exception {
        Received<List<Action>> list = new Received<>();
        // A path with no backing file answers with a non-200 status; the callback then sees start,
        // end and error, in that order, and result stays null.
        Received.run(new ActionsRetrievalTask(new HttpActionsProvider(SERVER + "/api/nothing/"), list), new ActionFilter(null));
        assertEquals(Arrays.asList("start", "end", "error"), list.calls);
        assertNull(list.result);

        // Restarting on the empty temporary folder makes the version endpoint fail too, covering
        // the single-object path as well as the list path; reassigning the field lets stopServer
        // stop this instance.
        server.stop();
        server = new RouteServer(RouteServer.DEFAULT_PORT, folder.getRoot()).start();
        Received<ApiVersion> object = new Received<>();
        Received.run(new GetApiVersion(new HttpApiVersionProvider(SERVER + "/api/version/"), object));
        assertEquals(Arrays.asList("start", "end", "error"), object.calls);
    }

    @Test
    public void synchronousDownloaderWritesEachUrlToItsFileAndStopsAtANon200Answer() throws Exception {
        String[] names = {"actions.json", "missing.json", "api_version.json"};
        String[] paths = {"/api/actions/", "/api/nothing/", "/api/version/"};
        SynchronousDownloader downloader = new SynchronousDownloader(5000, 5000);
        final List<Long> progress = new ArrayList<>();
        // Each progress call appends the bytes read so far.
        downloader.addProgressListener((uri, destination, read, length, total) -> progress.add(read));
        for (int i = 0; i < names.length; i++) {
            downloader.enqueue(new SynchronousDownloader.Request(Uri.parse("http://" + SERVER + paths[i]))
                    .setDestinationUri(Uri.fromFile(new File(folder.getRoot(), "downloads/" + names[i]))));
        }
        // tryDownload returns false once a request fails. actions.json is written, missing.json
        // hits the non-200 answer and the queue stops there, so api_version.json is never fetched.
        assertFalse(downloader.tryDownload());
        File actions = new File(folder.getRoot(), "downloads/actions.json");
        assertArrayEquals(Files.readAllBytes(new File(CATALOGUE, "actions.json").toPath()), Files.readAllBytes(actions.toPath()));
        // A single progress entry equal to the file length means the actions file was reported
        // once, and the failed request reported nothing.
        assertEquals(Collections.singletonList(actions.length()), progress);
        assertFalse(new File(folder.getRoot(), "downloads/api_version.json").exists());

        // After reset the downloader takes a fresh request; only the third file is enqueued, and
        // download writes it byte for byte.
        downloader.reset();
        downloader.enqueue(new SynchronousDownloader.Request(Uri.parse("http://" + SERVER + paths[2]))
                .setDestinationUri(Uri.fromFile(new File(folder.getRoot(), "downloads/" + names[2]))));
        downloader.download();
        assertArrayEquals(Files.readAllBytes(new File(CATALOGUE, "api_version.json").toPath()),
                Files.readAllBytes(new File(folder.getRoot(), "downloads/api_version.json").toPath()));
    }
}

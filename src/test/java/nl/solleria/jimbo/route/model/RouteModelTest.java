/*
 * Robolectric unit tests of route model classes without the route service. They check that
 * routepoints built separately with the same id count as one in a set, and that an amenity with an
 * empty description array describes itself as an empty string. They also check that a route whose
 * startingSpots is JSON null still serializes, and what RoleThemeAmounts lists when asked to leave
 * entries out.
 */
package nl.solleria.jimbo.route.model;

import com.google.gson.stream.JsonReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import nl.solleria.jimbo.objects.Spot;
import nl.solleria.jimbo.util.JsonTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The route data read from the server and the route databases: routepoints, routes and filter amounts.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteModelTest {

    /**
     * Wraps literal JSON text in a Gson reader, so the model fromJson parsers can be fed straight
     * from test strings.
     */
    static JsonReader json(String text) {
        return new JsonReader(new StringReader(text));
    }

    @Test
    public void routepointsWithTheSameIdAreOneInASet() throws Exception {
        Spot spot = new Spot().fromJson(json("{\"usoId\": \"s1\"}"));
        // A HashSet of size 1 shows that equals and hashCode agree for two separate instances with
        // the same id.
        assertEquals(1, new HashSet<>(Arrays.asList(new AmenityRoutepoint("a1"), new AmenityRoutepoint("a1"))).size());
        assertEquals(1, new HashSet<>(Arrays.asList(new InstructionRoutepoint("i1"), new InstructionRoutepoint("i1"))).size());
        // The two media points differ in path and image arguments but share the guid m1, and still
        // collapse to one entry.
        assertEquals(1, new HashSet<>(Arrays.asList(new MediaRoutepoint("/a/", "/a/x.png").fromJson(json("{\"guid\": \"m1\"}")),
                new MediaRoutepoint("/b/", "/b/x.png").fromJson(json("{\"guid\": \"m1\"}")))).size());
        // Same Spot but different paths gives one entry, so the path takes no part in equality.
        assertEquals(1, new HashSet<>(Arrays.asList(new SpotRoutepoint("/a/", spot), new SpotRoutepoint("/b/", spot))).size());
    }

    @Test
    public void anAmenityWithoutSubtypeOrDescriptionDescribesNothing() throws Exception {
        AmenityRoutepoint amenity = new AmenityRoutepoint("a1").fromJson(json(
                "{\"name\": [{\"language\": \"nl\", \"value\": \"Steiger\"}], \"description\": []}"));
        // A name is present but the description array is empty; the result is the empty string,
        // not null.
        assertEquals("", amenity.getDescription(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aRouteWithoutStartingSpotsIsWrittenOut() throws Exception {
        // startingSpots is explicitly null; writing the route must still succeed and keep its id.
        Route route = JsonTools.fromJsonString(Route.class, "{\"id\": \"r1\", \"startingSpots\": null}");
        assertTrue(JsonTools.toJsonString(route).contains("\"id\":\"r1\""));
    }

    @Test
    public void amountsLeaveOutNothingWhenAsked() {
        RoleThemeAmounts amounts = new RoleThemeAmounts();
        amounts.setAll(3);
        amounts.setNothing();
        amounts.setThemeAmount("theme-nature", 2);
        // With true, only the All count and the one theme set here come back, in that order.
        List<RoleThemeAmounts.RoleThemeAmount> list = amounts.getAmounts(RuntimeEnvironment.getApplication(), true);
        assertEquals(2, list.size());
        assertEquals(RoleThemeAmounts.AmountType.All, list.get(0).getAmountType());
        assertEquals(RoleThemeAmounts.AmountType.Theme, list.get(1).getAmountType());
    }
}

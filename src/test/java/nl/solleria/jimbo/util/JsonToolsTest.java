/*
 * Checks JSON handling of the route model. A route parsed from a fixed string, written back and
 * parsed again must keep its ids, its nulls and its meta version and times. It must also keep its
 * localized names and characteristics, start location, theme ids and length. Null input must parse
 * to null, and a UTC date string must give the same instant under a non-UTC default zone. utc
 * builds the expected dates without depending on the default zone.
 */
package nl.solleria.jimbo.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import nl.solleria.jimbo.route.model.Route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class JsonToolsTest {

    /**
     * Covers both time formats, ISO with a Z suffix and a zoneless one with a space. It also has
     * explicit nulls, localized lists, and a starting spot and role typed through _clazz.
     */
    static final String ROUTE = "{\"id\":\"r1\",\"guid\":\"g1\","
            + "\"meta\":{\"creator\":null,\"creationTime\":\"2024-05-01T10:20:30Z\",\"modificationTime\":\"2024-05-02 08:00:00\",\"version\":3},"
            + "\"installedMeta\":null,"
            + "\"name\":[{\"language\":\"nl\",\"value\":\"Duinroute\"},{\"language\":\"en\",\"value\":\"Dune walk\"}],"
            + "\"summary\":null,"
            + "\"characteristics\":[{\"language\":\"nl\",\"groupLabel\":\"Kenmerken\",\"values\":[{\"label\":\"Ondergrond\",\"value\":\"zand\"}]}],"
            + "\"startingSpots\":[{\"_clazz\":\"uso.db.model.StartSpot\",\"direction\":\"n\",\"name\":[{\"language\":\"nl\",\"value\":\"Strand\"}],\"location\":{\"lat\":53.1,\"lng\":4.8}}],"
            + "\"routeThemeIds\":[{\"guid\":\"T1\"}],\"roles\":[{\"_clazz\":\"uso.db.route_roles.WalkRouteRole\"}],"
            + "\"length\":7500,\"isPrivate\":false,\"isPlanned\":false,\"dogsAllowed\":true}";

    @Test
    public void routeSurvivesARoundTrip() throws Exception {
        Route route = JsonTools.fromJsonString(Route.class, ROUTE);
        Route again = JsonTools.fromJsonString(Route.class, JsonTools.toJsonString(route));

        assertEquals("r1", again.getId());
        assertNull(again.getInstalledMeta());
        assertNull(again.getSummary());
        assertEquals(3, again.getMeta().getVersion());
        // The ISO time must mean 10:20:30 UTC whatever zone the JVM runs in.
        assertEquals(utc(2024, Calendar.MAY, 1, 10, 20, 30), again.getMeta().getCreationTime());
        // The zoneless time is only required to survive the round trip unchanged, not to equal a
        // particular instant.
        assertEquals(route.getMeta().getModificationTime(), again.getMeta().getModificationTime());
        assertEquals("Dune walk", again.getName().getLocalizedValue("en", "nl"));
        // No German name exists, so the second argument, nl, serves as the fallback language.
        assertEquals("Duinroute", again.getName().getLocalizedValue("de", "nl"));
        assertEquals("zand", again.getLocalizedCharacteristics().getLocalizedValue("nl", "nl").values.get(0).value);
        assertEquals(53.1, again.getStartLocation().getLocation().getLat(), 1e-6);
        // Theme objects such as {"guid":"T1"} come back as plain id strings.
        assertEquals("T1", again.getRouteThemes().get(0));
        assertEquals(Integer.valueOf(7500), again.getLength());
    }

    @Test
    public void emptyStringGivesNoObject() throws Exception {
        // The input is null, and the result must be null rather than an exception.
        assertNull(JsonTools.fromJsonString(Route.class, null));
    }

    @Test
    public void aUtcTimeKeepsItsInstantOutsideUtc() {
        TimeZone zone = TimeZone.getDefault();
        // Amsterdam is ahead of UTC, so a parse that ignored the Z would land hours off; the
        // finally block restores the default for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Amsterdam"));
        try {
            assertEquals(utc(2024, Calendar.MAY, 1, 10, 20, 30), DateUtils.dateFromString("2024-05-01T10:20:30Z"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    static Date utc(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // clear() zeroes the milliseconds, which would otherwise be taken from the current time
        // and break the equality checks.
        calendar.clear();
        calendar.set(year, month, day, hour, minute, second);
        return calendar.getTime();
    }
}

/*
 * Tests event retrieval against a RouteServer that serves an events.json written into a temporary
 * folder before each test. The dates are computed from the current day, so filtering by today,
 * tomorrow and a period holds whenever the test runs. ids runs GetEventsTask through Received and
 * returns the usoIds in the order they were answered. The other tests fetch one event by URL,
 * check the query string an EventQuery builds from a filter, and parse an event whose texts are
 * null.
 */
package nl.solleria.jimbo.event;

import com.google.gson.stream.JsonReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import nl.solleria.jimbo.client.Received;
import nl.solleria.jimbo.general.GeoPoint;
import nl.solleria.jimbo.objects.Event;
import nl.solleria.jimbo.objects.EventResult;
import routeserver.RouteServer;

import static nl.solleria.jimbo.spot.SpotsTest.category;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * L2: events from the server stand-in, over a catalogue of events around today.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    static final String BASE = "127.0.0.1:8765/api/events/";
    /**
     * Location shared by three of the events; the tomorrow event sits elsewhere, so the place
     * filter leaves it out.
     */
    static final String TERSCHELLING = "{\"lat\": 53.3592, \"lng\": 5.2150}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    RouteServer server;

    /**
     * Local time offset days from today, on the whole hour; for example, day(1, 9) is tomorrow at
     * 09:00:00.000. Zeroing the smaller fields makes equal calls give equal Dates, which the
     * start-time assertion relies on.
     */
    static Date day(int offset, int hour) {
        Calendar calendar = new GregorianCalendar();
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    static String event(String id, int day, int fromHour, int toHour, String location, String subcategory) {
        // Formats in the default time zone, the same one day() uses, so served times match the
        // Dates built here.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // One event object as the server answers it; every event uses the same spot id, s.
        return "{\"usoId\": \"" + id + "\", \"name\": [{\"language\": \"nl\", \"value\": \"Event " + id + "\"}],"
                + " \"eventTime\": {\"startDateTime\": \"" + format.format(day(day, fromHour))
                + "\", \"endDateTime\": \"" + format.format(day(day, toHour)) + "\"},"
                + " \"spot\": {\"usoId\": \"s\", \"location\": " + location + "}, \"subcategories\": [\"" + subcategory + "\"]}";
    }

    @Before
    public void startServer() throws Exception {
        // A past event yesterday, one covering most of today, one tomorrow at another place, and
        // one ten days on in category festival.
        String events = "[" + event("past", -1, 10, 12, TERSCHELLING, "walk") + ","
                + event("today", 0, 0, 23, TERSCHELLING, "walk") + ","
                + event("tomorrow", 1, 9, 17, "{\"lat\": 53.4050, \"lng\": 6.2100}", "walk") + ","
                + event("later", 10, 9, 17, TERSCHELLING, "festival") + "]";
        Files.write(new File(folder.getRoot(), "events.json").toPath(), events.getBytes(StandardCharsets.UTF_8));
        server = new RouteServer(RouteServer.DEFAULT_PORT, folder.getRoot()).start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static List<String> ids(EventsFilter filter) throws Exception {
        Received<List<EventResult>> received = new Received<>();
        Received.run(new GetEventsTask(new HttpEventsProvider(BASE), received), filter);
        // Also asserts the call order, so on success the result is handed over after onEnd.
        assertEquals(Arrays.asList("start", "end", "result"), received.calls);
        List<String> ids = new ArrayList<>();
        for (EventResult result : received.result) {
            ids.add(result.getEvent().getUsoId());
        }
        return ids;
    }

    @Test
    public void getEventsTaskFindsTheEventsOfTodayTomorrowAPeriodAPlaceAndACategory() throws Exception {
        // With no date, place or categories, only today's event matches: not the past one,
        // tomorrow's or the later one.
        EventsFilter filter = new EventsFilter(null, (GeoPoint) null, null, new String[0]);
        assertEquals(Collections.singletonList("today"), ids(filter));
        filter.setDayType(DayType.TOMORROW);
        assertEquals(Collections.singletonList("tomorrow"), ids(filter));
        // The period from day 5 to day 15 overrides the TOMORROW day type and matches only the
        // event on day 10.
        filter.setStartDate(day(5, 12));
        filter.setEndDate(day(15, 12));
        assertEquals(Collections.singletonList("later"), ids(filter));

        // About 0.0008 degrees of latitude and 0.005 of longitude from TERSCHELLING. DayType.ALL
        // lets the future events through but still leaves out the past one at the same place.
        EventsFilter near = new EventsFilter(null, new GeoPoint(53.36, 5.22), null, new String[0]);
        near.setDayType(DayType.ALL);
        assertEquals(Arrays.asList("today", "later"), ids(near));
        near.setSelectedCategory(category("subcategories", "festival"));
        assertEquals(Collections.singletonList("later"), ids(near));
    }

    @Test
    public void getEventTaskGetsTheEventOfAnIdAndAnUnknownOneIsAnError() throws Exception {
        Received<Event> received = new Received<>();
        // The parameter is the event's full URL under BASE, not just its id.
        Received.run(new GetEventTask(new HttpEventsProvider(BASE), received), BASE + "tomorrow/");
        assertEquals("Event tomorrow", received.result.getName());
        assertEquals(6.21, received.result.getSpot().getLocation().getLng(), 1e-9);
        // The start time parses back to the same instant that day(1, 9) builds.
        assertEquals(day(1, 9), received.result.getEventTime().getStartDateTime());

        Received<Event> missing = new Received<>();
        // An unknown id gives start, end and error, and no result.
        Received.run(new GetEventTask(new HttpEventsProvider(BASE), missing), BASE + "nothing/");
        assertEquals(Arrays.asList("start", "end", "error"), missing.calls);
        assertNull(missing.result);
    }

    @Test
    public void theQueryCarriesEachParameter() {
        // The extra parameter site|wadden is sent as site=wadden after count, and the category
        // goes out under its own key, subcategories.
        EventsFilter filter = new EventsFilter(new GregorianCalendar(2027, Calendar.JUNE, 11, 14, 0).getTime(),
                new GeoPoint(53.5, 5.25), Collections.singletonList(category("subcategories", "festival")), new String[]{"site|wadden"});
        // the end defaults to the midnight after the start
        assertEquals("http://127.0.0.1:8765/api/events/?location.lat=53.5&location.lng=5.25&period.startDate=2027-06-11"
                + "&period.endDate=2027-06-12&count=100&site=wadden&subcategories=festival", new EventQuery(BASE, filter).buildRequestURL());
        // an extra parameter without a value is sent empty
        assertEquals("", new EventsFilter(null, (GeoPoint) null, null, new String[]{"site"}).getExtraParams().get("site"));
    }

    @Test
    public void anEventWithANullNameOrDescriptionHasNone() throws Exception {
        // JSON nulls for name and description leave both fields null rather than empty.
        Event event = new Event().fromJson(new JsonReader(new StringReader("{\"usoId\": \"e\", \"name\": null, \"description\": null}")));
        assertNull(event.getName());
        assertNull(event.getDescription());
    }
}

/*
 * Fetches events over HTTP. A list comes from a query URL built from an EventsFilter, and a single
 * event comes from its id. getAndProcessData parses each response with the JSON handler that
 * matches it.
 */
package nl.solleria.jimbo.event;

import java.util.List;

import nl.solleria.jimbo.client.BaseHttpClient;
import nl.solleria.jimbo.objects.Event;
import nl.solleria.jimbo.objects.EventResult;
import nl.solleria.jimbo.objects.json.EventResponseJsonHandler;
import nl.solleria.jimbo.objects.json.EventsResponseJsonHandler;

public class HttpEventsProvider extends BaseHttpClient implements EventsProvider {

    private String baseUri;

    public HttpEventsProvider(String baseUri) {
        this.baseUri = baseUri;
    }

    @Override
    public List<EventResult> getList(EventsFilter filter) {
        EventQuery eventQuery = new EventQuery(baseUri, filter);
        String url = eventQuery.buildRequestURL();
        return getAndProcessData(url, new EventsResponseJsonHandler());
    }

    @Override
    public Event getObject(String eventId) {
        String url = httpUrl(eventId);
        return getAndProcessData(url, new EventResponseJsonHandler());
    }

}

/*
 * Turns an event search response into its list of results, with all unwrapping of the meta and
 * objects envelope left to the shared search-results handler.
 */
package nl.solleria.jimbo.objects.json;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import nl.solleria.jimbo.client.AnyObjectResponseJsonHandler;
import nl.solleria.jimbo.client.BaseInputHandler;
import nl.solleria.jimbo.objects.EventResult;

/**
 * Reads an event search shaped {meta: {...}, objects: [{object: EVENT}, ...]}.
 */
public class EventsResponseJsonHandler implements BaseInputHandler<List<EventResult>> {
    @Override
    public List<EventResult> process(InputStream inputStream) throws IOException {
        // The handler is made for EventResult, so each entry of the objects array becomes one
        // EventResult; getList drops the meta part.
        return new AnyObjectResponseJsonHandler.AnyObjectSearchResultsJsonHandler<>(EventResult.class)
                .process(inputStream).getList();
    }
}

/*
 * Wraps one Event parsed from the same JSON object. fromJson hands the whole object to
 * Event.fromJson, and toJson writes the event back with no wrapper around it.
 */
package nl.solleria.jimbo.objects;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * One event of an event search.
 */
public class EventResult extends JsonListSerializer<EventResult> {

    private Event event;

    @Override
    public EventResult fromJson(JsonReader reader) throws IOException {
        EventResult eventResult = new EventResult();
        eventResult.event = new Event().fromJson(reader);
        return eventResult;
    }

    @Override
    public void toJson(JsonWriter writer) throws IOException {
        event.toJson(writer);
    }

    public Event getEvent() {
        return event;
    }
}

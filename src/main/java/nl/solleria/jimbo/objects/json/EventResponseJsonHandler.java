/*
 * Parses a single event that arrives as a bare JSON object, not a search wrapper, by handing a
 * lenient Gson reader to a new Event.
 */
package nl.solleria.jimbo.objects.json;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import nl.solleria.jimbo.client.BaseInputHandler;
import nl.solleria.jimbo.objects.Event;

/**
 * Reads one bare event.
 */
public class EventResponseJsonHandler implements BaseInputHandler<Event> {
    @Override
    public Event process(InputStream inputStream) throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(inputStream));
        // Lenient mode lets the reader accept JSON that strict parsing would reject instead of
        // failing the whole response.
        reader.setLenient(true);
        return new Event().fromJson(reader);
    }
}

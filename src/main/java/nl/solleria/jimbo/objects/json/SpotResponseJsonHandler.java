/*
 * Groups the two response readers for spots: one for a spot search wrapped in meta and objects,
 * and one for a single bare spot.
 */
package nl.solleria.jimbo.objects.json;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import nl.solleria.jimbo.client.AnyObjectResponseJsonHandler;
import nl.solleria.jimbo.client.BaseInputHandler;
import nl.solleria.jimbo.objects.Spot;
import nl.solleria.jimbo.objects.SpotResult;

public class SpotResponseJsonHandler {

    /**
     * Reads a spot search shaped {meta: {...}, objects: [{object: SPOT}, ...]}.
     */
    public static class ListResponseJsonHandler implements BaseInputHandler<List<SpotResult>> {
        @Override
        public List<SpotResult> process(InputStream inputStream) throws IOException {
            // Each wrapped entry becomes one SpotResult through the shared search-results handler;
            // the returned list holds just these results, and the meta block is not kept.
            return new AnyObjectResponseJsonHandler.AnyObjectSearchResultsJsonHandler<>(SpotResult.class)
                    .process(inputStream).getList();
        }
    }

    /**
     * Reads one bare spot.
     */
    public static class ObjectResponseJsonHandler implements BaseInputHandler<Spot> {
        @Override
        public Spot process(InputStream inputStream) throws IOException {
            // A bare spot has no envelope, so the stream is read directly into a new Spot.
            JsonReader reader = new JsonReader(new InputStreamReader(inputStream));
            // Lenient mode lets the reader accept JSON that strict parsing would reject.
            reader.setLenient(true);
            return new Spot().fromJson(reader);
        }
    }
}

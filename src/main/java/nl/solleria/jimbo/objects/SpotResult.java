/*
 * Wraps one Spot parsed from the same JSON object. fromJson passes the whole object to
 * Spot.fromJson, and toJson writes the spot back with no wrapper around it.
 */
package nl.solleria.jimbo.objects;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * One spot of a spot search.
 */
public class SpotResult extends JsonListSerializer<SpotResult> {

    private Spot spot;

    @Override
    public SpotResult fromJson(JsonReader reader) throws IOException {
        SpotResult spotResult = new SpotResult();
        spotResult.spot = new Spot().fromJson(reader);
        return spotResult;
    }

    @Override
    public void toJson(JsonWriter writer) throws IOException {
        spot.toJson(writer);
    }

    public Spot getSpot() {
        return spot;
    }
}

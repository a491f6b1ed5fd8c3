/*
 * Turns a response stream holding a top-level JSON array into a list of Action objects. Each
 * element is read by Action.fromJson, which keeps only the id.
 */
package nl.solleria.jimbo.objects.json;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import nl.solleria.jimbo.client.BaseInputHandler;
import nl.solleria.jimbo.objects.Action;

/**
 * Reads a top-level array of actions.
 */
public class ActionsResponseJsonHandler implements BaseInputHandler<List<Action>> {
    @Override
    public List<Action> process(InputStream inputStream) throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(inputStream));
        reader.setLenient(true);
        // The new Action serves only as the parser for the list; the stream stays open for the
        // caller.
        return new Action().listFromJson(reader);
    }
}

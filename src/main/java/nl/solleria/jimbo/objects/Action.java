/*
 * Holds the integer id of an action and reads it from, and writes it to, a JSON object of the form
 * {"id": n}. fromJson builds a new Action and leaves the receiver unchanged, so any instance can
 * serve as the parser.
 */
package nl.solleria.jimbo.objects;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * An action that an action category refers to by its id.
 */
public class Action extends JsonListSerializer<Action> {

    private int id;

    @Override
    public Action fromJson(JsonReader reader) throws IOException {
        Action action = new Action();
        reader.beginObject();
        while (reader.hasNext()) {
            // Keys other than "id" are skipped along with their values; if the object has no "id",
            // the id stays 0.
            if (reader.nextName().equals("id")) {
                action.id = reader.nextInt();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return action;
    }

    @Override
    public void toJson(JsonWriter writer) throws IOException {
        writer.beginObject();
        writer.name("id").value(id);
        writer.endObject();
    }

    public int getId() {
        return id;
    }
}

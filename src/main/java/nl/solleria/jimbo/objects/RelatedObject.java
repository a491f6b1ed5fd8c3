/*
 * Refers to another server object by its class name and its id, read from and written to a JSON
 * object with the keys "_clazz" and "id". Both values are kept as strings, and toJson writes the
 * same two keys that fromJson reads.
 */
package nl.solleria.jimbo.objects;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import nl.solleria.jimbo.objects.json.JsonParseUtils;

/**
 * A link to another object on the server: its class and its id.
 */
public class RelatedObject extends JsonListSerializer<RelatedObject> {

    private String clazz;
    private String id;

    @Override
    public RelatedObject fromJson(JsonReader reader) throws IOException {
        RelatedObject relatedObject = new RelatedObject();
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                // The class name comes under the underscored key "_clazz"; it is stored in clazz.
                case "_clazz":
                    relatedObject.clazz = JsonParseUtils.jrNextStringOrNull(reader);
                    break;
                case "id":
                    relatedObject.id = JsonParseUtils.jrNextStringOrNull(reader);
                    break;
                // Any other key is skipped, so it is not kept and toJson does not write it back.
                default:
                    reader.skipValue();
            }
        }
        reader.endObject();
        return relatedObject;
    }

    @Override
    public void toJson(JsonWriter writer) throws IOException {
        writer.beginObject();
        // Writes the two keys in a fixed order, with the names fromJson expects, so the output can
        // be parsed again by fromJson.
        JsonParseUtils.jwValueOrNull(writer, "_clazz", clazz);
        JsonParseUtils.jwValueOrNull(writer, "id", id);
        writer.endObject();
    }

    public String getClazz() {
        return clazz;
    }

    public String getId() {
        return id;
    }
}

/*
 * A rel and href pair carried as a JSON object, used by Event for its link; lists of them come
 * from JsonListSerializer.
 */
package nl.solleria.jimbo.objects;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import nl.solleria.jimbo.objects.json.JsonParseUtils;

public class Link extends JsonListSerializer<Link> implements JsonSerializable<Link> {
    private String rel;

    public String getRel() {
        return rel;
    }

    public void setRel(String rel) {
        this.rel = rel;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    private String href;

    @Override
    public void toJson(JsonWriter writer) throws IOException {
        // Writes the same two keys that fromJson reads.
        writer.beginObject();
        JsonParseUtils.jwValueOrNull(writer, "rel", getRel());
        JsonParseUtils.jwValueOrNull(writer, "href", getHref());
        writer.endObject();
    }

    @Override
    public Link fromJson(JsonReader reader) throws IOException {
        Link l = new Link();
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "rel":
                    l.setRel(reader.nextString());
                    break;
                case "href":
                    l.setHref(reader.nextString());
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        return l;
    }
}

/*
 * Holds an organisation's id, name and list logo, and reads and writes it as JSON. In the JSON the
 * name is nested as "name"."value" and the logo as "branding"."listLogo", and the fields are
 * flattened into plain strings. toJson writes the same nested shape that fromJson reads, so the
 * output can be parsed back.
 */
package nl.solleria.jimbo.route.model;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import nl.solleria.jimbo.objects.JsonListSerializer;
import nl.solleria.jimbo.objects.JsonSerializable;
import nl.solleria.jimbo.objects.json.JsonParseUtils;

public class Organisation extends JsonListSerializer<Organisation> implements JsonSerializable<Organisation>{
    String id;
    String listLogo;
    String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getListLogo() {
        return listLogo;
    }

    public void setListLogo(String logo) {
        this.listLogo = logo;
    }

    @Override
    public Organisation fromJson(JsonReader jr) throws IOException {
        // A new object is returned, so the receiver only serves as a parser.
        Organisation organisation = new Organisation();
        jr.beginObject();
        while (jr.hasNext()) {
            switch (jr.nextName()) {
                case "id":
                    organisation.id = JsonParseUtils.jrNextStringOrNull(jr);
                    break;
                case "name":
                    // "name" must be a JSON object; Gson's JsonReader throws when beginObject
                    // meets a string or null here.
                    jr.beginObject();
                    while (jr.hasNext()) {
                        switch (jr.nextName()) {
                            case "value":
                                // Only "value" is kept; other keys inside "name" are skipped.
                                organisation.name = JsonParseUtils.jrNextStringOrNull(jr);
                                break;
                            default:
                                jr.skipValue();
                                break;
                        }
                    }
                    jr.endObject();
                    break;
                case "branding":
                    // Like "name", "branding" must be an object, and only its "listLogo" key is
                    // kept.
                    jr.beginObject();
                    while (jr.hasNext()) {
                        switch (jr.nextName()) {
                            case "listLogo":
                                organisation.listLogo = JsonParseUtils.jrNextStringOrNull(jr);
                                break;
                            default:
                                jr.skipValue();
                                break;
                        }
                    }
                    jr.endObject();
                    break;
                default:
                    jr.skipValue();
                    break;
            }
        }
        jr.endObject();
        return organisation;
    }

    @Override
    public void toJson(JsonWriter jsonWriter) throws IOException {
        // Both nested objects are always written, even when the fields they wrap are null.
        jsonWriter.beginObject();
        jsonWriter.name("id");
        jsonWriter.value(id);
        jsonWriter.name("name");
        jsonWriter.beginObject();
        jsonWriter.name("value");
        jsonWriter.value(name);
        jsonWriter.endObject();
        jsonWriter.name("branding");
        jsonWriter.beginObject();
        jsonWriter.name("listLogo");
        jsonWriter.value(listLogo);
        jsonWriter.endObject();
        jsonWriter.endObject();
    }
}

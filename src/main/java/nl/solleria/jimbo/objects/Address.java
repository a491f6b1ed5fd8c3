/*
 * Parses a spot's postal address from a JSON object into four string fields. A field stays null
 * when its key is absent, and it is read through jrNextStringOrNull when the key is present.
 * Parsing goes through a static factory, so no instance is needed to read one.
 */
package nl.solleria.jimbo.objects;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

import nl.solleria.jimbo.objects.json.JsonParseUtils;

/**
 * Postal address of a spot.
 */
public class Address {

    private String street;
    private String houseNumber;
    private String postalCode;
    private String city;

    /**
     * Reads {"street", "houseNumber", "postalCode", "city"}; other keys are skipped.
     */
    public static Address fromJson(JsonReader reader) throws IOException {
        Address address = new Address();
        reader.beginObject();
        while (reader.hasNext()) {
            // Each key is matched by its exact name; any other key falls to the default branch,
            // which skips its whole value, nested objects included, so the loop resumes at the
            // next key.
            switch (reader.nextName()) {
                case "street":
                    address.street = JsonParseUtils.jrNextStringOrNull(reader);
                    break;
                case "houseNumber":
                    address.houseNumber = JsonParseUtils.jrNextStringOrNull(reader);
                    break;
                case "postalCode":
                    address.postalCode = JsonParseUtils.jrNextStringOrNull(reader);
                    break;
                case "city":
                    address.city = JsonParseUtils.jrNextStringOrNull(reader);
                    break;
                default:
                    reader.skipValue();
            }
        }
        reader.endObject();
        return address;
    }
}

package nl.solleria.jimbo.objects;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

import nl.solleria.jimbo.objects.json.JsonParseUtils;

/**
 * How to reach a spot or the organiser of an event.
 */
public class ContactInfo {

    private String phone;
    private String websiteUrl;

    /**
     * Reads {"phone": ..., "websiteUrl": ...}; other keys are skipped and JSON null gives null.
     */
    public static ContactInfo fromJson(JsonReader reader) throws IOException {
        ContactInfo contactInfo = new ContactInfo();
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "phone":
                    contactInfo.phone = JsonParseUtils.jrNextStringOrNull(reader);
                    break;
                case "websiteUrl":
                    contactInfo.websiteUrl = JsonParseUtils.jrNextStringOrNull(reader);
                    break;
                default:
                    reader.skipValue();
            }
        }
        reader.endObject();
        return contactInfo;
    }

    public String getPhone() {
        return phone;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }
}

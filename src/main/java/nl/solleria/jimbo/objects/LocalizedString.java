/*
 * Text in several languages, kept as a map from language code to value. The map is a
 * LinkedHashMap, so insertion order decides which value counts as "first" in the last fallback. It
 * is read from and written to a JSON array of {language, value} objects.
 */
package nl.solleria.jimbo.objects;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import nl.solleria.jimbo.application.ApplicationLocale;
import nl.solleria.jimbo.objects.json.JsonParseUtils;

/**
 * Handles localized strings
 */
public class LocalizedString extends JsonListSerializer<LocalizedString> implements JsonSerializable<LocalizedString> {
    /**
     * Never null after construction, since both constructors create the map.
     */
    protected LinkedHashMap<String, String> values = null;

    // Constructor
    public LocalizedString()
    {
        values = new LinkedHashMap<>();
    }

    public LocalizedString(Map<String, String> initialValues)
    {
        values = new LinkedHashMap<>();
        // Copies the entries, so later changes to initialValues do not reach this object; a null
        // map throws.
        values.putAll(initialValues);
    }

    /**
     * Returns the value for the given locale, or the one for the fallback locale, or the first value.
     */
    public String getLocalizedValue(String locale, String fallBackLocale) {
        if (values.containsKey(locale)) {
            return values.get(locale);
        }
        if (values.containsKey(fallBackLocale)) {
            return values.get(fallBackLocale);
        }
        // Example: with {en:"Hi", nl:"Hoi"}, locale "de" and fallback "nl" give "Hoi". With only
        // {fr:"Salut"} they give "Salut", and an empty map gives null. A key present with a null
        // value returns null without falling back.
        return values.size() > 0 ? values.values().iterator().next() : null;
    }

    public String getDefaultValue() {
            String firstValue = values.size() > 0 ? values.values().iterator().next() : null;
            return firstValue == null ? null : new String(firstValue);
    }

    /**
     * Uses the app's current language code with "nl" as the fallback.
     */
    public String getLocalizedValue() {
        return getLocalizedValue(ApplicationLocale.getLocale().getLanguageCode(), "nl");
    }



    @Override
    public LocalizedString fromJson(JsonReader reader) throws IOException {
        LocalizedString ds = new LocalizedString();
        reader.beginArray();
        while (reader.hasNext()) {
            reader.beginObject();
            String language = null;
            String value = null;
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "language":
                        language = JsonParseUtils.jrNextStringOrNull(reader);
                        break;
                    case "value":
                        value = JsonParseUtils.jrNextStringOrNull(reader);
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            // Entries missing language or value, or with either null, are dropped. A repeated
            // language overwrites the earlier value but keeps its original position in the map.
            if (language != null && value != null)
                ds.values.put(language, value);
            reader.endObject();
        }
        reader.endArray();
        return ds;
    }

    @Override
    public void toJson(JsonWriter writer) throws IOException {
        writer.beginArray();
        // Walks keys in insertion order, so toJson repeats the order fromJson read, less dropped
        // and merged entries.
        for (String lang: values.keySet())
        {
            writer.beginObject();
            JsonParseUtils.jwValueOrNull(writer, "language", lang);
            JsonParseUtils.jwValueOrNull(writer, "value", values.get(lang));
            writer.endObject();
        }
        writer.endArray();
    }
}

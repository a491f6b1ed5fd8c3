package nl.solleria.jimbo.objects.json;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import nl.solleria.jimbo.objects.JsonSerializable;
import nl.solleria.jimbo.util.DateUtils;

/**
 * Reads and writes values that may be JSON null. A JSON null read gives null, and a null written
 * gives JSON null.
 */
public class JsonParseUtils {

    /**
     * Consumes a JSON null and returns true, or returns false when the next value is not null.
     */
    protected static boolean jrNull(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return true;
        }
        return false;
    }

    public static String jrNextStringOrNull(JsonReader reader) throws IOException {
        return jrNull(reader) ? null : reader.nextString();
    }

    /**
     * Reads a date string in one of the formats of DateUtils.
     */
    public static Date jrNextDateOrNull(JsonReader reader) throws IOException {
        return jrNull(reader) ? null : DateUtils.dateFromString(reader.nextString());
    }

    /**
     * Reads the value with a new instance of the class as factory.
     */
    public static <T extends JsonSerializable<T>> T jrNextValueOrNull(JsonReader reader, Class<T> valueClass) throws IOException {
        return jrNull(reader) ? null : newInstance(valueClass).fromJson(reader);
    }

    public static <T extends JsonSerializable<T>> List<T> jrNextListOrNull(JsonReader reader, Class<T> valueClass) throws IOException {
        if (jrNull(reader)) {
            return null;
        }
        T factory = newInstance(valueClass);
        List<T> list = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            list.add(factory.fromJson(reader));
        }
        reader.endArray();
        return list;
    }

    /**
     * Reads an array of strings; a JSON null gives null.
     */
    public static List<String> processStringArray(JsonReader reader) throws IOException {
        if (jrNull(reader)) {
            return null;
        }
        List<String> list = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            list.add(jrNextStringOrNull(reader));
        }
        reader.endArray();
        return list;
    }

    public static void jwValueOrNull(JsonWriter writer, String name, String value) throws IOException {
        writer.name(name);
        if (value == null) {
            writer.nullValue();
        } else {
            writer.value(value);
        }
    }

    /**
     * Writes the date in the output format of DateUtils, which jrNextDateOrNull reads back.
     */
    public static void jwValueOrNull(JsonWriter writer, String name, Date value) throws IOException {
        jwValueOrNull(writer, name, value == null ? null : DateUtils.dateToString(value));
    }

    public static void jwValueOrNull(JsonWriter writer, String name, JsonSerializable<?> value) throws IOException {
        writer.name(name);
        if (value == null) {
            writer.nullValue();
        } else {
            value.toJson(writer);
        }
    }

    public static void jwValueOrNull(JsonWriter writer, String name, List<? extends JsonSerializable<?>> value) throws IOException {
        writer.name(name);
        jwList(writer, value);
    }

    /**
     * Writes no name, only the map's values as an array.
     */
    public static void jwValueOrNull(JsonWriter writer, Map<String, ? extends JsonSerializable<?>> value) throws IOException {
        jwList(writer, value == null ? null : new ArrayList<>(value.values()));
    }

    protected static void jwList(JsonWriter writer, List<? extends JsonSerializable<?>> value) throws IOException {
        if (value == null) {
            writer.nullValue();
            return;
        }
        writer.beginArray();
        for (JsonSerializable<?> element : value) {
            if (element == null) {
                writer.nullValue();
            } else {
                element.toJson(writer);
            }
        }
        writer.endArray();
    }

    protected static <T> T newInstance(Class<T> valueClass) throws IOException {
        try {
            return valueClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IOException("Cannot create " + valueClass, e);
        }
    }
}

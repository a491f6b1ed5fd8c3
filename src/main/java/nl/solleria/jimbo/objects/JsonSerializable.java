package nl.solleria.jimbo.objects;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * An object that reads and writes itself as JSON. fromJson is a factory: it returns a new object
 * and leaves the receiver as it is.
 */
public interface JsonSerializable<T> {

    T fromJson(JsonReader jsonReader) throws IOException;

    void toJson(JsonWriter jsonWriter) throws IOException;
}

package nl.solleria.jimbo.objects;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.List;

/**
 * A JsonSerializable that also reads and writes JSON arrays of its kind.
 */
public interface JsonListSerializable<T> extends JsonSerializable<T> {

    List<T> listFromJson(JsonReader jsonReader) throws IOException;

    void listToJson(JsonWriter jsonWriter, List<T> itemList) throws IOException;
}

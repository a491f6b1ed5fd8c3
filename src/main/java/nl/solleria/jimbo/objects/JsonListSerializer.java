/*
 * Base for types that parse and write themselves as single JSON objects and also need list forms.
 * listFromJson and listToJson loop over fromJson and toJson, which each subclass implements for
 * one object. fromJson must consume exactly one array element, or the loop falls out of step.
 */
package nl.solleria.jimbo.objects;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class JsonListSerializer<SerializableType extends JsonSerializable<SerializableType>> implements JsonSerializable<SerializableType>, JsonListSerializable<SerializableType> {


    public abstract SerializableType fromJson(JsonReader jsonReader) throws IOException;

    @Override
    public List<SerializableType> listFromJson(JsonReader reader) throws IOException {
        List<SerializableType> list;
        reader.beginArray();
        // An empty JSON array gives an empty list, not null.
        list = new ArrayList<SerializableType>();
        while (reader.hasNext())
        {
            SerializableType item = fromJson(reader);
            list.add(item);
        }
        reader.endArray();
        return list;
    }

    public abstract void toJson(JsonWriter jsonWriter) throws IOException;

    @Override
    public void listToJson(JsonWriter jsonWriter, List<SerializableType> itemList) throws IOException {
        // A null list is written as JSON null rather than as an empty array.
        if (itemList == null)
        {
            jsonWriter.nullValue();
        }
        else
        {
            jsonWriter.beginArray();
            for (SerializableType item : itemList)
            {
                item.toJson(jsonWriter);
            }
            jsonWriter.endArray();
        }
    }
}

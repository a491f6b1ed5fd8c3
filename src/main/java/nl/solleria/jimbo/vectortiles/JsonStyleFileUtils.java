/*
 * Copies a JSON stream token by token from reader to writer, replacing each string value whose
 * reader path is a key of pathnames with the mapped value. All other tokens pass through unchanged
 * until the document ends.
 */
package nl.solleria.jimbo.vectortiles;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Map;

public class JsonStyleFileUtils {
	public static void changePaths(JsonReader reader, JsonWriter writer, Map<String,String> pathnames) throws IOException {

		while(true) {
			JsonToken token = reader.peek();


			switch (token) {
				case BEGIN_ARRAY:
					reader.beginArray();
					writer.beginArray();
					break;
				case END_ARRAY:
					reader.endArray();
					writer.endArray();
					break;
				case BEGIN_OBJECT:
					reader.beginObject();
					writer.beginObject();
					break;
				case END_OBJECT:
					reader.endObject();
					writer.endObject();
					break;
				case NAME:
					//get the next token
					writer.name(reader.nextName());
					break;
				case STRING:
					// Taken before nextString moves past the value; for {"src":{"url":"x"}} it is
					// $.src.url.
					String path = reader.getPath();
					String value = reader.nextString();
					if (pathnames.containsKey(path)) {
						value = pathnames.get(path);
					}
					writer.value(value);

					break;

				case NUMBER:
					String number = reader.nextString();
					// Writing the text as a BigDecimal keeps every digit, where a double could
					// round it.
					writer.value(new BigDecimal(number));
					break;

				case BOOLEAN:
					boolean bool = reader.nextBoolean();
					writer.value(bool);
					break;

				case NULL:
					reader.nextNull();
					writer.nullValue();
					break;

				case END_DOCUMENT:
					return;
			}
		}
	}

}

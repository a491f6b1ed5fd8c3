/*
 * Carries a single class name, read from and written to the "_clazz" member of a JSON object.
 * Other members are skipped on reading, and fromJson returns a new Role without changing the
 * receiver.
 */
package nl.solleria.jimbo.objects;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * A role object for connecting persons and organizations to objects...
 * 
 */
public class Role extends JsonListSerializer<Role> implements JsonSerializable<Role> {

	protected String clazz;

	public String getClazz() {
		return clazz;
	}

	public void setClazz(String clazz) {
		this.clazz = clazz;
	}

	@Override
	public Role fromJson(JsonReader reader) throws IOException {
		final Role result = new Role();
		reader.beginObject();
		while (reader.hasNext()) {
			switch (reader.nextName()) {
			case "_clazz":
				// nextString accepts a string or a number and throws IllegalStateException on a
				// JSON null.
				result.setClazz(reader.nextString());
				break;
			default:
				reader.skipValue();
			}
		}
		reader.endObject();
		return result;
	}

	@Override
	public void toJson(JsonWriter writer) throws IOException {
		writer.beginObject();
		writer.name("_clazz");
		writer.value(this.clazz);
		writer.endObject();
	}
}

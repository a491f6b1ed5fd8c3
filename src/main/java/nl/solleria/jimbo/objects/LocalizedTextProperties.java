/*
 * Holds per-language groups of labelled text values and reads and writes them with Gson's
 * streaming JsonReader and JsonWriter. A JSON array of group objects is read into a map keyed by
 * each group's language. Lookups pick a group by the requested language, then a fallback language,
 * then any stored group. Each group carries a label and a list of label/value pairs, which the
 * nested types parse through their own fromJson. The fromJson methods build and return new
 * instances and leave the object they are called on untouched, so any instance can act as the
 * parser.
 */
package nl.solleria.jimbo.objects;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import nl.solleria.jimbo.objects.json.JsonParseUtils;

/**
 * Text properties per language, stored as a Map<String, TextProperties> keyed by language.
 */
public class LocalizedTextProperties extends JsonListSerializer<LocalizedTextProperties> implements
		JsonSerializable<LocalizedTextProperties> {

	/**
	 * Keyed by language code. The no-arg constructor uses a TreeMap, so iteration follows key
	 * order, and so does the last-resort pick in getLocalizedValue.
	 */
	protected Map<String, TextProperties> values;

	public LocalizedTextProperties() {
		values = new TreeMap<String, TextProperties>();
	}

	/**
	 * The given map is stored as is. Later changes to it show through here, and its own iteration
	 * order decides which group is the last-resort pick.
	 */
	public LocalizedTextProperties(Map<String, TextProperties> values) {
		this.values = values;
	}

	/**
	 * Tries currentLanguage, then fallback, then the first group the map iterates, and returns
	 * null only when the map is empty. For example, with groups "de" and "en" in a TreeMap, a
	 * request for "fr" with fallback "nl" returns the "de" group.
	 */
	public TextProperties getLocalizedValue(String currentLanguage, String fallback) {
		return values.containsKey(currentLanguage) ? values.get(currentLanguage) : values.containsKey(fallback) ? values
				.get(fallback) : (values.size() > 0) ? values.values().iterator().next() : null;
	}

	public TextProperties getLocalizedValue() {
		// Locale.getLanguage gives the lowercase language code of the default locale, such as
		// "en", and "nl" is the fallback.
		return getLocalizedValue(Locale.getDefault().getLanguage(), "nl");
	}

	@Override
	public LocalizedTextProperties fromJson(JsonReader reader) throws IOException {
		final LocalizedTextProperties result = new LocalizedTextProperties();
		reader.beginArray();
		while (reader.hasNext()) {
			final TextProperties nextValue = JsonParseUtils.jrNextValueOrNull(reader, TextProperties.class);
			// Entries that are null or lack a language are dropped, since the language is the map
			// key. A later entry with the same language replaces an earlier one.
			if (nextValue != null && nextValue.language != null) {
				result.values.put(nextValue.language, nextValue);
			}
		}
		reader.endArray();

		return result;
	}

	@Override
	public void toJson(JsonWriter writer) throws IOException {
		JsonParseUtils.jwValueOrNull(writer, values);
	}

	public static class TextProperties extends JsonListSerializer<TextProperties> implements
			JsonSerializable<TextProperties> {

		protected String groupLabel;
		protected String language;
		public List<TextProperty> values;

		public String getGroupLabel() {
			return groupLabel;
		}

		public void setGroupLabel(String groupLabel) {
			this.groupLabel = groupLabel;
		}

		public String getLanguage() {
			return language;
		}

		public void setLanguage(String language) {
			this.language = language;
		}

		@Override
		public TextProperties fromJson(JsonReader reader) throws IOException {
			final TextProperties result = new TextProperties();
			reader.beginObject();
			while (reader.hasNext()) {
				// Unknown keys are skipped with skipValue, and keys that never appear leave their
				// field null.
				switch (reader.nextName()) {
				case "language":
					result.language = JsonParseUtils.jrNextStringOrNull(reader);
					break;
				case "groupLabel":
					result.groupLabel = JsonParseUtils.jrNextStringOrNull(reader);
					break;
				case "values":
					result.values = JsonParseUtils.jrNextListOrNull(reader, TextProperty.class);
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
			JsonParseUtils.jwValueOrNull(writer, "language", language);
			JsonParseUtils.jwValueOrNull(writer, "groupLabel", groupLabel);
			JsonParseUtils.jwValueOrNull(writer, "values", values);
			writer.endObject();
		}

	}

	public static class TextProperty extends JsonListSerializer<TextProperty> implements JsonSerializable<TextProperty> {


		public String label;

		public String value;

		@Override
		public TextProperty fromJson(JsonReader reader) throws IOException {
			final TextProperty result = new TextProperty();
			reader.beginObject();
			while (reader.hasNext()) {
				switch (reader.nextName()) {
				case "value":
					result.value = JsonParseUtils.jrNextStringOrNull(reader);
					break;
				case "label":
					result.label = JsonParseUtils.jrNextStringOrNull(reader);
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
			JsonParseUtils.jwValueOrNull(writer, "value", value);
			JsonParseUtils.jwValueOrNull(writer, "label", label);
			writer.endObject();
		}

	}
}

/*
 * Reads and writes lists of JsonListSerializable items in one JSON shape: an object that holds a
 * meta record and an array, where each array element is itself an object carrying the item under a
 * single key. The search-results handler opens a lenient JsonReader over the stream. It hands
 * ListSearchResult.fromJson a private element handler, which creates a fresh instance by
 * reflection for each array element and lets that instance parse itself. The writer produces the
 * same shape, so a list written with given tags can be read back with the same tags.
 */
package nl.solleria.jimbo.client;

import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

import nl.solleria.jimbo.objects.JsonListSerializable;
import nl.solleria.jimbo.objects.json.JsonParseUtils;

public class AnyObjectResponseJsonHandler {

    private static final String TAG = "json_handler";

    /**
     * Creates blank instances of the given class through its public no-argument constructor; on
     * any failure it logs the error and yields null instead of throwing.
     */
    public static class AnyObjectInstantiator<T> {
        protected Class<T> implementingClass;

        public AnyObjectInstantiator(Class<T> implementingClass) {
            this.implementingClass = implementingClass;
        }

        T newInstance() {
            try {
                return implementingClass.newInstance();
            } catch (Exception e) {
                Log.e(TAG, "Exception creating new instance of class '" + implementingClass + "'", e);
                return null;
            }
        }
    }

    public static class AnyObjectSearchResultsJsonHandler<T extends JsonListSerializable<T>>
        extends AnyObjectInstantiator<T>
        implements BaseInputHandler<ListSearchResult<T>> {

        /**
         * Key names looked up in the incoming JSON; the defaults match the ones
         * AnyObjectJsonWriter uses when it is built without tags.
         */
        protected String metaTag = "meta";
        protected String objectsTag = "objects";
        protected String objectTag = "object";

        public AnyObjectSearchResultsJsonHandler(Class<T> implementingClass) {
            super(implementingClass);
        }

        public AnyObjectSearchResultsJsonHandler(Class<T> implementingClass, String metaTag, String objectsTag, String objectTag) {
            this(implementingClass);
            this.metaTag = metaTag;
            this.objectsTag = objectsTag;
            this.objectTag = objectTag;
        }

        @Override
        public ListSearchResult<T> process(InputStream inputStream) throws IOException {
            JsonReader jsonReader = new JsonReader(new InputStreamReader(inputStream));
            // Lenient mode lets the reader accept input that strict JSON parsing would reject.
            jsonReader.setLenient(true);

            return ListSearchResult.fromJson(jsonReader, new AnyObjectSearchResultsListJsonHandler<T>(implementingClass, objectTag), metaTag, objectsTag);
        }
    }

    private static class AnyObjectSearchResultsListJsonHandler<T extends JsonListSerializable<T>>
        extends AnyObjectInstantiator<T> implements ListSearchResult.JsonListElementHandler<T> {

        String objectTag;

        AnyObjectSearchResultsListJsonHandler(Class<T> implementingClass, String objectTag) {
            super(implementingClass);
            this.objectTag = objectTag;
        }

        /**
         * Reads one array element, which must be a JSON object. Only the value under objectTag is
         * parsed and other keys are skipped. If the key is missing the element comes back as null,
         * and if the key is repeated the last one read wins.
         */
        @Override
        public T fromJson(JsonReader reader) throws IOException {
            T resultElement = null;
            reader.beginObject();

            while (reader.hasNext()) {
                String tagName = reader.nextName();
                if (objectTag.equals(tagName)) {
                    resultElement = newInstance().fromJson(reader);
                } else {
                    reader.skipValue();
                }
            }

            reader.endObject();
            return resultElement;
        }
    }

    public static class AnyObjectJsonWriter<T extends JsonListSerializable<T>>
            implements BaseOutputHandler<List<T>> {

        protected String metaTag;
        protected String objectsTag;
        protected String objectTag;

        protected String encoding;

        public AnyObjectJsonWriter() {
            this("UTF-8", "meta", "objects", "object");
        }

        public AnyObjectJsonWriter(String metaTag, String objectsTag, String objectTag) {
            this("UTF-8", metaTag, objectsTag, objectTag);
        }

        public AnyObjectJsonWriter(String encoding, String metaTag, String objectsTag, String objectTag) {
            this.encoding = encoding;
            this.metaTag = metaTag;
            this.objectsTag = objectsTag;
            this.objectTag = objectTag;
        }

        @Override
        public void process(OutputStream outputStream, List<T> data) throws IOException {
            JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(outputStream, this.encoding));
            jsonWriter.setLenient(true);
            jsonWriter.beginObject();

            // The meta always describes the whole list as one page: for three items it is numFound
            // 3, start 0, count 3.
            JsonParseUtils.jwValueOrNull(jsonWriter, metaTag, new SearchMeta(data.size(), 0, data.size()));
            jsonWriter.name(objectsTag);
            jsonWriter.beginArray();
            for (T element : data) {
                // Each item is wrapped in its own object under objectTag, such as {"object":
                // {...}}, which is the shape the list element handler expects.
                jsonWriter.beginObject();
                jsonWriter.name(objectTag);
                element.toJson(jsonWriter);
                jsonWriter.endObject();
            }
            jsonWriter.endArray();
            jsonWriter.endObject();
            // Closing the JsonWriter also flushes and closes the OutputStreamWriter, and with it
            // the caller's output stream.
            jsonWriter.close();
        }
    }
}

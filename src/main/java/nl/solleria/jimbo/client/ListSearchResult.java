/*
 * Holds one page of search results, a SearchMeta plus the parsed items, and builds it from a JSON
 * object by streaming over its keys.
 */
package nl.solleria.jimbo.client;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ListSearchResult<T> {

    /**
     * Stays null unless the parsed object contained the meta key, and getNumFound reads through
     * it.
     */
    protected SearchMeta meta;
    protected List<T> list;

    public interface JsonListElementHandler<T> {
        T fromJson(JsonReader jsonReader) throws IOException;
    }

    /**
     * Keys are matched exactly against metaTag and objectsTag, and anything else is skipped. Each
     * array element is parsed by the supplied handler and appended, including null results, so the
     * list keeps the array's order and length.
     */
    public static <T> ListSearchResult<T> fromJson(JsonReader jsonReader, JsonListElementHandler<T> jsonListElementHandler, String metaTag, String objectsTag) throws IOException {
        ListSearchResult<T> listSearchResult = new ListSearchResult<T>();
        jsonReader.beginObject();

        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();
            if (name.equals(metaTag)) {
                listSearchResult.meta = new SearchMeta().fromJson(jsonReader);
            } else if (name.equals(objectsTag)) {
                jsonReader.beginArray();
                while (jsonReader.hasNext()) {
                    listSearchResult.list.add(jsonListElementHandler.fromJson(jsonReader));
                }
                jsonReader.endArray();
            } else {
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();
        return listSearchResult;
    }

    /**
     * Uses the default keys meta and objects, which are also the defaults of the search-results
     * handler and the writer.
     */
    public static <T> ListSearchResult<T> fromJson(JsonReader jsonReader, JsonListElementHandler<T> jsonListElementHandler) throws IOException{
        return fromJson(jsonReader, jsonListElementHandler, "meta", "objects");
    }

    public ListSearchResult() {
        list = new ArrayList<T>();
    }

    public List<T> getList() {
        return list;
    }

    public int getNumFound() {
        return this.meta.numFound;
    }
}

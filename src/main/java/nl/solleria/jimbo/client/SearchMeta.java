/*
 * Paging details of a search result (total found, start offset and count), readable from and
 * writable to a flat JSON object.
 */
package nl.solleria.jimbo.client;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import nl.solleria.jimbo.objects.JsonSerializable;

public class SearchMeta implements JsonSerializable<SearchMeta> {
    protected int numFound;
    protected int start;
    protected int count;

    public SearchMeta() {
    }

    public SearchMeta(int numFound, int start, int count) {
        this.numFound = numFound;
        this.start = start;
        this.count = count;
    }


    @Override
    public SearchMeta fromJson(JsonReader jsonReader) throws IOException {
        SearchMeta meta = new SearchMeta();
        jsonReader.beginObject();

        while (jsonReader.hasNext()) {

            switch (jsonReader.nextName()) {
                // nextInt throws if a known key holds a value that cannot be read as an int.
                case "numFound": meta.numFound = jsonReader.nextInt(); break;
                case "start"   : meta.start    = jsonReader.nextInt(); break;
                case "count"   : meta.count    = jsonReader.nextInt(); break;
                default        : jsonReader.skipValue(); break;
            }
        }

        jsonReader.endObject();
        return meta;
    }

    @Override
    public void toJson(JsonWriter jsonWriter) throws IOException{
        jsonWriter.beginObject();
        jsonWriter.name("numFound").value(this.numFound)
                  .name("start").value(this.start)
                  .name("count").value(this.count);
        jsonWriter.endObject();
    }

    public int getNumFound() {
        return numFound;
    }

    public void setNumFound(int numFound) {
        this.numFound = numFound;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}

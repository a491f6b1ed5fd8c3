/*
 * Link descriptor with rel, href, version and size that reads and writes itself as a single JSON
 * object. Lists of these come from JsonListSerializer, which calls fromJson once per array
 * element.
 */
package nl.solleria.jimbo.objects;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import nl.solleria.jimbo.objects.json.JsonParseUtils;

public class DataLink extends JsonListSerializer<DataLink> implements  JsonSerializable<DataLink> {

    protected String rel;
    protected String href;
    protected int version;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    protected int size;

    public String getRel() {
        return rel;
    }

    public void setRel(String rel) {
        this.rel = rel;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }


    @Override
    public DataLink fromJson(JsonReader reader) throws IOException {
        DataLink dl = new DataLink();
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "rel":
                    dl.setRel(JsonParseUtils.jrNextStringOrNull(reader));
                    break;
                case "href":
                    dl.setHref(JsonParseUtils.jrNextStringOrNull(reader));
                    break;
                case "version":
                    // nextInt needs a numeric value, so a JSON null here throws rather than
                    // leaving 0.
                    dl.setVersion(reader.nextInt());
                    break;
                case "size":
                    dl.setSize(reader.nextInt());
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        return dl;
    }

    @Override
    public void toJson(JsonWriter writer) throws IOException {
        writer.beginObject();
        JsonParseUtils.jwValueOrNull(writer, "rel", getRel());
        JsonParseUtils.jwValueOrNull(writer, "href", getHref());
        // version and size are always written, even when 0, while rel and href go through
        // jwValueOrNull.
        writer.name("version");
        writer.value(version);
        writer.name("size");
        writer.value(size);
        writer.endObject();
    }
}

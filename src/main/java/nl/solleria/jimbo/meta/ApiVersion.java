/*
 * Holds an API version string and a validity date, and builds one from a streaming JSON reader.
 * fromJson expects the reader to sit either at the start of an object or where the enclosing array
 * has no further value. In that second case, such as an empty array, it returns null instead of an
 * object.
 */
package nl.solleria.jimbo.meta;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.Date;

public class ApiVersion {
    private String version;
    private Date validTo;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }


    public Date getValidTo() {
        return validTo;
    }

    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    }


    /**
     * Only the version key is copied. Every other key is consumed with skipValue so the reader
     * stays aligned for the closing endObject.
     */
    public static ApiVersion fromJson(JsonReader reader) throws IOException {
        ApiVersion apiVersion = null;
        if (reader.hasNext()) {
            reader.beginObject();
            apiVersion = new ApiVersion();

            while (reader.hasNext()) {
                String name = reader.nextName();

                if (name.equals("version")) {
                    apiVersion.setVersion(reader.nextString());
                } else if (name.equals("validTo")) {
                    reader.skipValue();
                } else {
                    reader.skipValue();
                }
            }

            reader.endObject();
        }
        return apiVersion;
    }

}

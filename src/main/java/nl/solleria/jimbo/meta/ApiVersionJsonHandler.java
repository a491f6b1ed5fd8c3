/*
 * Turns a response stream into one ApiVersion. It opens the top-level JSON array, parses its
 * single object with ApiVersion.fromJson, then closes the array.
 */
package nl.solleria.jimbo.meta;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import nl.solleria.jimbo.client.BaseInputHandler;

public class ApiVersionJsonHandler implements BaseInputHandler<ApiVersion> {
    @Override
    public ApiVersion process(InputStream inputStream) throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(inputStream));
        reader.setLenient(true);
        reader.beginArray();
        ApiVersion apiVersion = ApiVersion.fromJson(reader);
        // endArray expects the array to end here, so a second element in the response makes it
        // fail.
        reader.endArray();
        return apiVersion;
    }
}

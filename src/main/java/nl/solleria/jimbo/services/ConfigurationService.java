/*
 * Loads one JSON object of settings during initialize, from the URL held in the CONFIGURATION_URL
 * string resource, and answers key lookups from it afterwards. Asset and file URLs are read
 * through a local file client and any other value through an HTTP client, both parsing with the
 * same lenient JsonHandler. The get-style accessors throw Resources.NotFoundException for a
 * missing key, while the try-style accessors return null or false instead. Until initialize has
 * run, configurationValues is null and every accessor fails.
 */
package nl.solleria.jimbo.services;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import nl.solleria.common.R;
import nl.solleria.jimbo.client.BaseHttpClient;
import nl.solleria.jimbo.client.BaseInputHandler;
import nl.solleria.jimbo.client.LocalFileClient;
import nl.solleria.jimbo.client.ObjectDataProvider;

public class ConfigurationService implements Service {
    public static final String name = "ConfigurationService";
    protected static final String TAG = "configuration";

    protected static final String FILE_PREFIX = "file://";

    protected JsonObject configurationValues;

    @Override
    public void initialize(Application application) {
        ObjectDataProvider<JsonObject, Void> provider;

        String fileName = application.getString(R.string.CONFIGURATION_URL);

        try {
            if (fileName.startsWith("file:///android_asset/") || fileName.startsWith("asset://") || fileName.startsWith("assets://") || fileName.startsWith(FILE_PREFIX)) {
                provider = new ConfigurationFileClient(application, fileName);
            } else {
                // default http
                provider = new ConfigurationHttpClient(fileName);
            }

            // The configuration is fetched once here; later getters never reload it.
            configurationValues = provider.getObject(null);
        } catch (Exception e) {
            // A load failure is logged and leaves no values, so the getters below find no key.
            Log.e(TAG, "!! Unable to load configuration values from URL '" + fileName + "' !!", e);
            configurationValues = new JsonObject();
        }

    }

    protected JsonElement tryGet(String key) {
        // Gson returns null for an absent key, which is what the try-style accessors test for.
        return configurationValues.get(key);
    }

    protected JsonElement get(String key) throws Resources.NotFoundException {
        JsonElement value = configurationValues.get(key);
        // A key present with a JSON null value yields a JsonNull element, not null, so it passes
        // this check.
        if (value == null) {
            throw new Resources.NotFoundException("!! Configuration setting '" + key + "' not found !!");
        }

        return value;
    }

    public String getAsString(String key) throws Resources.NotFoundException {
        return get(key).getAsString();
    }

    public boolean getAsBoolean(String key) throws Resources.NotFoundException {
        return get(key).getAsBoolean();
    }

    public String tryAsString(String key) {
        JsonElement value = tryGet(key);
        if (value != null) {
            return value.getAsString();
        }

        return null;
    }

    public boolean hasKey(String key) {
        // True even when the stored value is JSON null.
        return configurationValues.has(key);
    }

    public boolean tryAsBoolean(String key) {
        JsonElement value = tryGet(key);
        if (value != null) {
            // Returns false for a missing key, so callers cannot tell a missing key from a stored
            // false without hasKey.
            return value.getAsBoolean();
        }

        return false;
    }

    @Override
    public void destroy() {
        // not necessary to perform action when destroyed
    }

    @Override
    public String getName() {
        return name;
    }

    private class ConfigurationHttpClient extends BaseHttpClient implements ObjectDataProvider<JsonObject, Void> {
        protected String baseUri;

        public ConfigurationHttpClient(String fileName) {
            baseUri = fileName;
        }

        @Override
        public JsonObject getObject(Void filter) {
            return getAndProcessData(baseUri, new JsonHandler());
        }
    }

    private class ConfigurationFileClient extends LocalFileClient implements ObjectDataProvider<JsonObject, Void> {
        public ConfigurationFileClient(Context context, String source) {
            super(context, source);
        }

        @Override
        public JsonObject getObject(Void filter) {
            try {
                return getAndProcessData(new JsonHandler());
            } catch (IOException e) {
                // The wrapped IOException is caught by initialize, which then falls back to an
                // empty object.
                throw new RuntimeException(e);
            }
        }

    }

    private class JsonHandler implements BaseInputHandler<JsonObject> {
        @Override
        public JsonObject process(InputStream inStream) throws IOException {
            JsonReader jsonReader = new JsonReader(new InputStreamReader(inStream));
            // Lenient mode lets Gson accept input that strict JSON would reject, such as comments
            // or unquoted names.
            jsonReader.setLenient(true);

            // A top-level array or primitive makes getAsJsonObject throw IllegalStateException,
            // which initialize also catches, leaving the empty configuration.
            return new JsonParser().parse(jsonReader).getAsJsonObject();
        }
    }
}

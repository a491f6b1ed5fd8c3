/*
 * Turns a response stream holding a top-level JSON array into a list of Category objects, with
 * each element parsed by ActionCategory. The stream is not closed here.
 */
package nl.solleria.jimbo.objects.json;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import nl.solleria.jimbo.client.BaseInputHandler;
import nl.solleria.jimbo.general.categorisation.Category;
import nl.solleria.jimbo.objects.ActionCategory;

/**
 * Reads a top-level array of action categories.
 */
public class ActionCategoriesResponseJsonHandler implements BaseInputHandler<List<Category>> {
    @Override
    public List<Category> process(InputStream inputStream) throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(inputStream));
        // Lenient mode lets Gson accept input that strict parsing rejects, such as unquoted names
        // or single-quoted strings.
        reader.setLenient(true);
        return new ActionCategory().listFromJson(reader);
    }
}

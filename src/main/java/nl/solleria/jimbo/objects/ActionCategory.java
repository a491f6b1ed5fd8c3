/*
 * A Category that also carries a list of numeric action ids parsed from JSON. fromJson leaves the
 * instance it is called on untouched. It collects name, description and ids into locals, builds a
 * fresh ActionCategory through the two-argument constructor, and then attaches the ids.
 */
package nl.solleria.jimbo.objects;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nl.solleria.jimbo.general.categorisation.Category;

public class ActionCategory extends Category {
    private List<Integer> actionIds;

    public ActionCategory(){}

    /**
     * Wraps the description in a LocalizedString keyed by the device's default language, e.g.
     * "en". A null description is therefore stored as a null value under that key.
     */
    public ActionCategory(String id, String description)
    {
        this.setId(id);
        LocalizedString ds = new LocalizedString();
        ds.values.put(Locale.getDefault().getLanguage(), description);
        this.setDescription(ds);
    }

    public List<Integer> getActionIds() {
        return actionIds;
    }

    @Override
    public ActionCategory fromJson(JsonReader reader) throws IOException {
        reader.beginObject();
        String id = null;
        String description = null;
        // Stays null when the JSON has no actions key, and becomes an empty list for an empty
        // array.
        List<Integer> actionIds= null;

        while (reader.hasNext()) {
            String name = reader.nextName();

            if (name.equals("name")) {
                id = reader.nextString();
            } else if (name.equals("description")) {
                description = reader.nextString();
            } else if (name.equals("actions")) {
                reader.beginArray();
                actionIds = new ArrayList<>();

                while (reader.hasNext()) {
                    // Only the first member of each action object is read, and its integer value
                    // is kept only when that key is id.
                    reader.beginObject();
                    if (reader.nextName().equals("id"))
                    {
                        actionIds.add(reader.nextInt());
                    }
                    else
                        reader.skipValue();
                    reader.endObject();
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        ActionCategory c = new ActionCategory(id,description);
        c.actionIds = actionIds;
        return c;
    }
}

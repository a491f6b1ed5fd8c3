/*
 * A routepoint holding an instruction: a location, a separate trigger location, and a localized
 * name and description, where the instruction text is the description. It follows the same pattern
 * as the other JSON routepoints: identity by guid, fromJson into a new instance with the caller's
 * guid, and a toJson that always throws. RoutepointDetailActivity hides its action button and
 * shows a fixed instruction image for this type.
 */
package nl.solleria.jimbo.route.model;

import android.content.Context;
import android.support.v4.util.Pair;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.x5.template.Chunk;

import java.io.IOException;
import java.util.Date;

import nl.solleria.jimbo.objects.JsonListSerializer;
import nl.solleria.jimbo.objects.LocalizedString;
import nl.solleria.jimbo.objects.Location;
import nl.solleria.jimbo.objects.json.JsonParseUtils;

public class InstructionRoutepoint extends JsonListSerializer<InstructionRoutepoint> implements Routepoint {

    protected String guid;
    protected Location location;
    protected LocalizedString name;
    protected LocalizedString description;
    /**
     * Read from the "trigger" key and returned by getTriggerLocation. It is kept apart from
     * location and is null when the key is absent.
     */
    protected Location trigger;

    public InstructionRoutepoint(String guid) {
        this.guid = guid;
    }

    /**
     * Instructions have no opening times, so every date counts as open.
     */
    public boolean isOpen(Date date) {
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (!(obj instanceof InstructionRoutepoint)) {
            return false;
        } else {
            // Only guid decides equality, consistent with hashCode.
            return this.guid.equals(((InstructionRoutepoint) obj).guid);
        }
    }

    @Override
    public int hashCode() {
        return guid != null ? guid.hashCode() : 0;
    }

    @Override
    public String getGuid() {
        return guid;
    }

    @Override
    public String getCombinedId() {
        // The class name is appended, so an instruction and another routepoint type with the same
        // guid get different ids.
        return String.format("%s-%s", guid, getClass());
    }

    @Override
    public Location getLocation() {
        return this.location;
    }

    public Location getTriggerLocation() { return this.trigger; }

    /**
     * The instruction text is the description, so it is "" when there is no localized description.
     */
    public String getInstruction(Context context){
        return getDescription(context);
    }

    @Override
    public String getFullImageUrl() {
        return null;
    }

    @Override
    public String getThumbNailImageUrl() {
        return null;
    }

    public String getName() {
        return this.name.getLocalizedValue();
    }

    public String getDefaultName() {
        return this.name.getDefaultValue();
    }

    public String getDescription(Context context) {
            // This requires description to be non-null. A null localized value becomes "" rather
            // than null.
            return this.description.getLocalizedValue() == null ? "" : this.description.getLocalizedValue();
    }

    /**
     * The same three template keys as the other routepoints are filled, with an empty source.
     */
    public void fillTemplate(Chunk template, Context context) {
        template.set("displayName", getName());
        template.set("description", getDescription(context));
        template.set("source", "");
    }

    @Override
    public Pair getFocus() {
        return Routepoint.super.getFocus();
    }


    /**
     * The new instance keeps the guid of the instance this is called on. Known keys fill their
     * fields and unknown keys are skipped. A JSON object with only "trigger" leaves location, name
     * and description null.
     */
    public InstructionRoutepoint fromJson(JsonReader reader) throws IOException {
        InstructionRoutepoint result = new InstructionRoutepoint(guid);

        reader.beginObject();

        while (reader.hasNext()) {

            switch (reader.nextName()) {
                case "location":
                    result.location = JsonParseUtils.jrNextValueOrNull(reader, Location.class);
                    break;
                case "trigger":
                    result.trigger = JsonParseUtils.jrNextValueOrNull(reader, Location.class);
                    break;
                case "name":
                    result.name = JsonParseUtils.jrNextValueOrNull(reader, LocalizedString.class);
                    break;
                case "description":
                    result.description = JsonParseUtils.jrNextValueOrNull(reader, LocalizedString.class);
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }

        reader.endObject();
        return result;
    }
    @Override
    public void toJson(JsonWriter writer) throws IOException {
        // Writing is unsupported, and any call throws an IOException.
        throw new IOException("Not implemented");
    }
}

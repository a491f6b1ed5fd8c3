/*
 * A routepoint with a location, localized name and description, and a subtype, read from JSON.
 * Identity is the guid alone: equals and hashCode use only guid, and getCombinedId adds the class.
 * fromJson builds a new instance that keeps the caller's guid and fills the other fields from the
 * object read, while toJson always throws. It is open at any date and has no trigger location or
 * images.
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
import nl.solleria.jimbo.route.R;

public class AmenityRoutepoint extends JsonListSerializer<AmenityRoutepoint> implements Routepoint {
    protected String guid;
    protected Location location;
    protected String type;
    protected LocalizedString name;
    protected LocalizedString description;


    /**
     * Two instances are equal when their guids are equal, whatever their location, name or
     * subtype. This matches hashCode, which also uses only guid.
     */
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (!(obj instanceof AmenityRoutepoint)) {
            return false;
        } else {
            return this.guid.equals(((AmenityRoutepoint) obj).guid);
        }
    }

    @Override
    public int hashCode() {
        return guid != null ? guid.hashCode() : 0;
    }

    public AmenityRoutepoint(String guid) {
        this.guid = guid;
    }

    /**
     * Opening times are not checked: every date counts as open. Trigger location and both image
     * URLs are always null.
     */
    @Override
    public boolean isOpen(Date date) {
        return true;
    }

    @Override
    public Location getTriggerLocation() {
        return null;
    }

    @Override
    public String getFullImageUrl() {
        return null;
    }

    @Override
    public String getThumbNailImageUrl() {
        return null;
    }

    @Override
    public String getGuid() {
        return guid;
    }

    /**
     * The class is appended so the same guid in different routepoint types yields different ids,
     * e.g. "abc-class nl.solleria.jimbo.route.model.AmenityRoutepoint".
     */
    @Override
    public String getCombinedId() {
        return String.format("%s-%s", guid, getClass());
    }

    public Location getLocation() {
        return this.location;
    }

    public String getName() {
        // This requires name to have been read by fromJson. A missing or null "name" leaves it
        // null and the call throws.
        return this.name.getLocalizedValue();
    }

    public String getDefaultName() {
        return this.name.getDefaultValue();
    }

    /**
     * Without a localized description, the text falls back to a string resource chosen by subtype.
     * Any other subtype, or none, gives "".
     */
    public String getDescription(Context context) {
        // This also requires description to be set. A null type is mapped to "" because a switch
        // on a null String throws, so it takes the default branch.
        if (description.getLocalizedValue() == null) {
            switch (type != null ? type : "") {
                case "parking":
                    return context.getResources().getString(R.string.parking);
                case "bus":
                    return context.getResources().getString(R.string.bus);
                case "train":
                    return context.getResources().getString(R.string.train);
                default:
                    return "";
            }
        } else {
            return this.description.getLocalizedValue();
        }
    }

    /**
     * The template gets the keys displayName, description and source, and source is always empty.
     */
    public void fillTemplate(Chunk template, Context context) {
        template.set("displayName", getName());
        template.set("description", getDescription(context));
        template.set("source", "");
    }

    @Override
    public Pair getFocus() {
        // This uses the Routepoint interface's default focus unchanged.
        return Routepoint.super.getFocus();
    }

    public String getType() {
        return type;
    }

    /**
     * The guid is not part of the JSON, so the result takes the guid of the instance this is
     * called on. Keys other than location, name, description and subtype are skipped, and absent
     * keys leave their fields null. For example, {"subtype":"bus","x":1} gives type "bus", skips
     * x, and leaves location, name and description null.
     */
    public AmenityRoutepoint fromJson(JsonReader reader) throws IOException {
        AmenityRoutepoint result = new AmenityRoutepoint(guid);

        reader.beginObject();

        while (reader.hasNext()) {

            switch (reader.nextName()) {
                case "location":
                    result.location = JsonParseUtils.jrNextValueOrNull(reader, Location.class);
                    break;
                case "name":
                    result.name = JsonParseUtils.jrNextValueOrNull(reader, LocalizedString.class);
                    break;
                case "description":
                    result.description = JsonParseUtils.jrNextValueOrNull(reader, LocalizedString.class);
                    break;
                case "subtype":
                    result.type = JsonParseUtils.jrNextStringOrNull(reader);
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

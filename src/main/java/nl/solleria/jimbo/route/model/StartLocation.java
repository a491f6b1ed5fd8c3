/*
 * Models a route start point that is read and written as a JSON object with Gson's streaming
 * reader and writer. It holds a geo point, a localized name, a compass direction and the server's
 * class name. fromJson returns a new instance and leaves the receiver untouched, so any instance
 * can act as the parser. The guid is random per instance and is not serialized, so each parse
 * gives a new guid and combined id. isOpstapPunt tells the directionless variant apart by the
 * stored class name.
 */
package nl.solleria.jimbo.route.model;

import android.content.Context;
import android.support.v4.util.Pair;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.x5.template.Chunk;

import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import nl.solleria.jimbo.general.GeoPoint;
import nl.solleria.jimbo.objects.JsonListSerializable;
import nl.solleria.jimbo.objects.JsonListSerializer;
import nl.solleria.jimbo.objects.LocalizedString;
import nl.solleria.jimbo.objects.Location;
import nl.solleria.jimbo.objects.json.JsonParseUtils;

public class StartLocation extends JsonListSerializer<StartLocation> implements Routepoint, JsonListSerializable<StartLocation> {

    public static final String OPSTAPPUNT_CLASS = "uso.db.model.DirectionlessStartSpot";
    public static final String STARTPUNT_CLASS = "uso.db.model.StartSpot";

    public enum Direction {
        N, NE, E, SE, S, SW, W, NW, UNKNOWN
    }

    private GeoPoint location;
    private LocalizedString name;
    /**
     * Stays UNKNOWN unless the JSON holds a recognised direction or setDirection is called.
     */
    private Direction direction = Direction.UNKNOWN;
    /**
     * Generated at construction and never written by toJson, so a write-then-read round trip
     * yields a different guid.
     */
    private UUID guid = UUID.randomUUID();
    /**
     * Holds the server's "_clazz" value, which is compared against the two class constants above.
     */
    private String clazz;

    public void setLocation(GeoPoint location) {
        this.location = location;
    }

    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    @Override
    public String getGuid() {
        return guid.toString();
    }

    @Override
    public String getCombinedId() {
        return String.format("%s-%s", getGuid(), this.getClass());
    }

    @Override
    public String getThumbNailImageUrl() {
        return null;
    }

    @Override
    public String getFullImageUrl() {
        return null;
    }

    @Override
    public String getDescription(Context context) {
        // The description is the same localized name that getName returns, because a start
        // location carries no separate text.
        return name.getLocalizedValue();
    }

    @Override
    public String getName() {
        return name.getLocalizedValue();
    }

    @Override
    public String getDefaultName() {
        return name.getDefaultValue();
    }

    @Override
    public void fillTemplate(Chunk chunk, Context context) {
        chunk.set("displayName", getName());
        chunk.set("description", getDescription(context));
        chunk.set("source", "");
    }

    public void setName(LocalizedString name) {
        this.name = name;
    }

    @Override
    public Location getLocation() {
        // Builds a new Location from the geo point on each call, so location must have been set or
        // parsed first.
        return new Location(this.location.getLatitude(), this.location.getLongitude());
    }

    @Override
    public Location getTriggerLocation() {
        return null;
    }

    @Override
    public boolean isOpen(Date date) {
        return true;
    }

    public boolean isOpstapPunt() {
        // A null or any other class name, including STARTPUNT_CLASS, gives false.
        return OPSTAPPUNT_CLASS.equals(clazz);
    }

    /**
     * Matching ignores case, so "ne" and "Ne" both give NE, while null, an empty string or
     * anything unrecognised gives UNKNOWN.
     */
    public static Direction getDirection(String direction) {
        if ("N".equalsIgnoreCase(direction)) {
            return Direction.N;
        } else if ("NE".equalsIgnoreCase(direction)) {
            return Direction.NE;
        } else if ("E".equalsIgnoreCase(direction)) {
            return Direction.E;
        } else if ("SE".equalsIgnoreCase(direction)) {
            return Direction.SE;
        } else if ("S".equalsIgnoreCase(direction)) {
            return Direction.S;
        } else if ("SW".equalsIgnoreCase(direction)) {
            return Direction.SW;
        } else if ("W".equalsIgnoreCase(direction)) {
            return Direction.W;
        } else if ("NW".equalsIgnoreCase(direction)) {
            return Direction.NW;
        } else {
            return Direction.UNKNOWN;
        }
    }

    /**
     * Writes lower-case codes, which getDirection reads back case-insensitively, so toJson
     * followed by fromJson keeps the direction; UNKNOWN becomes "unknown", which also parses back
     * to UNKNOWN.
     */
    public String getDirectionAsString() {
        switch (direction) {
            case N:
                return "n";
            case NE:
                return "ne";
            case E:
                return "e";
            case SE:
                return "se";
            case S:
                return "s";
            case SW:
                return "sw";
            case W:
                return "w";
            case NW:
                return "nw";
            default:
                return "unknown";
        }
    }

    @Override
    public StartLocation fromJson(JsonReader reader) throws IOException {
        StartLocation startLocation = new StartLocation();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "_clazz":
                    startLocation.clazz = JsonParseUtils.jrNextStringOrNull(reader);
                    break;
                case "direction":
                    // If nextString throws, the value is skipped so parsing continues with the
                    // next key and direction keeps its UNKNOWN default.
                    try {
                        startLocation.direction = getDirection(reader.nextString());
                    } catch (Exception e) {
                        reader.skipValue();
                    }
                    break;

                case "name":
                    startLocation.name = JsonParseUtils.jrNextValueOrNull(reader, LocalizedString.class);
                    break;
                case "location":
                    startLocation.location = JsonParseUtils.jrNextValueOrNull(reader, GeoPoint.class);
                    break;

                default:
                    // Unrecognised keys are skipped, so extra server fields do not break parsing;
                    // keys that are absent leave their fields at their defaults, with name and
                    // location null.
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        return startLocation;
    }

    @Override
    public void toJson(JsonWriter writer) throws IOException {
        writer.beginObject();
        // Direction is written first and always present, so output from this method never lacks
        // it; the guid is never written.
        writer.name("direction");
        writer.value(getDirectionAsString());
        writer.name("_clazz");
        writer.value(clazz);
        JsonParseUtils.jwValueOrNull(writer, "name", name);
        JsonParseUtils.jwValueOrNull(writer, "location", location);
        writer.endObject();
    }

    @Override
    public Pair getFocus() {
        return Routepoint.super.getFocus();
    }
}

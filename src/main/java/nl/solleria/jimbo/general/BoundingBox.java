/*
 * A rectangle given by south-west and north-east GeoPoints, with a text form "lon lat,lon lat"
 * that serves as its JSON value. extend grows a box to cover another box or a point, treating the
 * shared emptyBoundingBox as having no extent. fromString reads back what toString writes, and
 * fromJson and toJson depend on that.
 */
package nl.solleria.jimbo.general;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import nl.solleria.jimbo.objects.JsonSerializable;
import nl.solleria.jimbo.objects.json.JsonParseUtils;

public class BoundingBox implements JsonSerializable<BoundingBox> {
    /**
     * extend treats a box as empty only if it is this very instance; a new all-zero box counts as
     * a real box containing (0, 0).
     */
    public static final BoundingBox emptyBoundingBox = new BoundingBox(new GeoPoint(0,0), new GeoPoint(0,0));
    private GeoPoint northEast;
    private GeoPoint southWest;

    /**
     * South-west comes first in the arguments, though the fields list north-east first.
     */
    public BoundingBox(GeoPoint sw, GeoPoint ne) {
        this.northEast = ne;
        this.southWest = sw;
    }

    /**
     * Copies the corner points, so the new box shares no point with the original.
     */
    public BoundingBox(BoundingBox clone) {
        this.northEast = new GeoPoint(clone.getNorthEast());
        this.southWest = new GeoPoint(clone.getSouthWest());
    }

    public BoundingBox(GeoPoint geo) {
        this.northEast = new GeoPoint(geo);
        this.southWest = new GeoPoint(geo);
    }

    public BoundingBox() {
        this.northEast = new GeoPoint(0,0);
        this.southWest = new GeoPoint(0,0);
    }

    public GeoPoint getNorthEast() {
        return this.northEast;
    }

    public GeoPoint getSouthWest() {
        return this.southWest;
    }

    @Override
    public String toString() {
        return String.format("%s %s,%s %s",
                this.southWest.getLongitude(), this.southWest.getLatitude(),
                this.northEast.getLongitude(), this.northEast.getLatitude());

    }

    /**
     * Each comma-separated half is "lon lat", swapped into GeoPoint's (lat, lon) order. A missing
     * part or a non-number throws.
     */
    public static BoundingBox fromString(String s) {
        String[] coords = s.split(",");
        GeoPoint southWest = new GeoPoint(Double.parseDouble(coords[0].split(" ")[1]), Double.parseDouble(coords[0].split(" ")[0]));
        GeoPoint northEast = new GeoPoint(Double.parseDouble(coords[1].split(" ")[1]), Double.parseDouble(coords[1].split(" ")[0]));
        return new BoundingBox(southWest, northEast);
    }

    /**
     * Changes this box's corner points in place and returns a new box that wraps those same
     * objects, so the receiver grows too. Example: SW (52, 4) NE (53, 5) extended by SW (51, 4.5)
     * NE (52, 6) becomes SW (51, 4) NE (53, 6). The values are compared in degrees, so the double
     * setLat and setLon overloads are the ones called.
     */
    public BoundingBox extend(BoundingBox box) {
        if (this == emptyBoundingBox) {
            // The empty box itself is never changed, and the result is a copy of the argument.
            return new BoundingBox(box);
        } else {
            GeoPoint southWest = this.southWest;
            GeoPoint northEast = this.northEast;
            if (northEast.getLatitude() < box.getNorthEast().getLatitude()) {
                northEast.setLat(box.getNorthEast().getLatitude());
            }

            if (northEast.getLongitude() < box.getNorthEast().getLongitude()) {
                northEast.setLon(box.getNorthEast().getLongitude());
            }

            if (southWest.getLatitude() > box.getSouthWest().getLatitude()) {
                southWest.setLat(box.getSouthWest().getLatitude());
            }

            if (southWest.getLongitude() > box.getSouthWest().getLongitude()) {
                southWest.setLon(box.getSouthWest().getLongitude());
            }

            return new BoundingBox(southWest, northEast);
        }
    }

    public BoundingBox extend(GeoPoint loc) {
        // Both corners are the same point object; extend only reads it or copies it.
        BoundingBox box = new BoundingBox(loc, loc);
        return this.extend(box);
    }

    @Override
    public void toJson(JsonWriter jsonWriter) throws IOException {
        jsonWriter.value(toString());
    }

    @Override
    public BoundingBox fromJson(JsonReader jsonReader) throws IOException {
        // A JSON null gives null rather than an empty box, and this instance's own corners are not
        // used.
        String rawLocation = JsonParseUtils.jrNextStringOrNull(jsonReader);
        if (rawLocation != null) {
            return fromString(rawLocation);
        } else {
            return null;
        }
    }
}

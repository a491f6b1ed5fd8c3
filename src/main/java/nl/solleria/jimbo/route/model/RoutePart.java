/*
 * Models one part of a route: a polyline plus a type, read and written as a JSON object with the
 * keys polyline and type. The type is held as a RoutePartType constant and travels in JSON as that
 * constant's one-letter value, which fromJson turns back into a constant. getCoordinates turns the
 * polyline's points string into locations through Location.decodePoly.
 */
package nl.solleria.jimbo.route.model;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.List;

import nl.solleria.jimbo.objects.JsonListSerializer;
import nl.solleria.jimbo.objects.JsonSerializable;
import nl.solleria.jimbo.objects.Location;
import nl.solleria.jimbo.objects.json.JsonParseUtils;

public class RoutePart extends JsonListSerializer<RoutePart> implements JsonSerializable<RoutePart> {
    protected RoutePolyline polyline;

    public enum RoutePartType {
        AANLOOPROUTE("A"), HOOFDROUTE("H"), VERKORTING("K"), VERLENGING("L"), VERBINDING("B"), OMLEIDING("O");

        private String value;

        public String getValue() {
            return value;
        }

        RoutePartType(String value) {
            this.value = value;
        }

        /**
         * Linear, case-sensitive scan over the codes; an unknown code or null gives null without
         * throwing, since the constant's value is the receiver of equals.
         */
        public static RoutePartType fromString(String type) {
            for (RoutePartType t : values()) {
                if (t.getValue().equals(type)) {
                    return t;
                }
            }

            return null;
        }
    }

    protected RoutePartType type;

    @Override
    public void toJson(JsonWriter writer) throws IOException {
        writer.beginObject();
        JsonParseUtils.jwValueOrNull(writer, "polyline", polyline);
        // A null type is written as JSON null rather than a code.
        JsonParseUtils.jwValueOrNull(writer, "type", type == null ? null : type.getValue());
        writer.endObject();
    }

    @Override
    public RoutePart fromJson(JsonReader reader) throws IOException {
        RoutePart routePart = new RoutePart();
        reader.beginObject();

        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "polyline":
                    routePart.polyline = JsonParseUtils.jrNextValueOrNull(reader, RoutePolyline.class);
                    break;

                case "type":
                    // An unknown code leaves type null instead of failing the parse.
                    routePart.type = RoutePartType.fromString(JsonParseUtils.jrNextStringOrNull(reader));
                    break;

                default:
                    reader.skipValue();
                    break;
            }
        }

        reader.endObject();

        return routePart;
    }

    /**
     * Decodes anew on each call, with no caching; polyline must be set, or this throws a
     * NullPointerException.
     */
    public List<Location> getCoordinates() {
        return Location.decodePoly(this.polyline.points);
    }

    public RoutePartType getType() {
        return this.type;
    }

    /**
     * Holds the polyline fields as read; in this class only points is used, by getCoordinates, and
     * numLevels and zoomFactor stay 0 when absent.
     */
    public static class RoutePolyline extends JsonListSerializer<RoutePolyline> implements JsonSerializable<RoutePolyline> {
        protected String levels;
        protected String points;
        protected int numLevels;
        protected int zoomFactor;

        @Override
        public RoutePolyline fromJson(JsonReader reader) throws IOException {
            RoutePolyline polyline = new RoutePolyline();
            reader.beginObject();

            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "levels":
                        polyline.levels = JsonParseUtils.jrNextStringOrNull(reader);
                        break;

                    case "points":
                        polyline.points = JsonParseUtils.jrNextStringOrNull(reader);
                        break;

                    case "numLevels":
                        polyline.numLevels = reader.nextInt();
                        break;

                    case "zoomFactor":
                        polyline.zoomFactor = reader.nextInt();
                        break;

                    default:
                        reader.skipValue();
                        break;
                }
            }

            reader.endObject();

            return polyline;
        }

        @Override
        public void toJson(JsonWriter writer) throws IOException {
            writer.beginObject();
            JsonParseUtils.jwValueOrNull(writer, "levels", this.levels);
            JsonParseUtils.jwValueOrNull(writer, "points", this.points);
            // The two ints are always written, even when 0.
            writer.name("numLevels").value(this.numLevels);
            writer.name("zoomFactor").value(this.zoomFactor);
            writer.endObject();
        }
    }
}

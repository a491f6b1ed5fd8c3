/*
 * A coordinate stored as integer micro-degrees, so equality and hashing compare exact ints.
 * Constructors and setters that take ints expect micro-degrees. Those that take doubles expect
 * degrees, scale by 1E6 and truncate toward zero, and the getters convert back. decodePoly builds
 * points from an encoded polyline string, and toJson and fromJson use an object with lat and lng
 * in degrees.
 */
package nl.solleria.jimbo.general;

import android.location.Location;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.solleria.jimbo.objects.JsonSerializable;

public class GeoPoint implements JsonSerializable<GeoPoint>  {
    private int lon;
    private int lat;

    public GeoPoint() {}

    /**
     * Ints mean micro-degrees: GeoPoint(52, 4) is 0.000052, 0.000004 degrees, not 52, 4.
     */
    public GeoPoint(int lat, int lon) {
        this.lat = lat;
        this.lon = lon;
    }

    /**
     * Example: latitude 52.3702157 is stored as 52370215; negative values also truncate toward
     * zero.
     */
    public GeoPoint(double lat, double lon) {
        this.lon = (int) (1E6 * lon);
        this.lat = (int) (1E6 * lat);
    }

    public GeoPoint(Location location) {
        this(location.getLatitude(), location.getLongitude());
    }

    public GeoPoint(GeoPoint clone) {
        this.lon = clone.lon;
        this.lat = clone.lat;
    }

    public int getLon() {
        return this.lon;
    }

    public int getLat() {
        return this.lat;
    }

    public double getLatitude() {
        return this.lat/1E6;
    }

    public double getLongitude() {
        return this.lon/1E6;
    }

    public String getLonAsString() {
        return ""+getLongitude();
    }

    public String getLatAsString() {
        return ""+getLatitude();
    }


    public void setLon(int lon) {
        this.lon = lon;
    }

    public void setLat(int lat) {
        this.lat = lat;
    }

    public void setCoords(int lat, int lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public void setLon(double lon) {
        this.lon = (int) (lon * 1E6);
    }

    public void setLat(double lat) {
        this.lat = (int) (lat * 1E6);
    }

    public void setCoords(double lat, double lon) {
        this.lat = (int) (lat * 1E6);
        this.lon = (int) (lon * 1E6);
    }

    @Override
    public String toString() {
        // Prints "lat, lon" in degrees, the opposite order to BoundingBox's string form.
        return getLatitude()+ ", " +getLongitude();
    }

    @Override
    public boolean equals(Object o) {
        if(o == null) {
            return false;
        }
        if(o == this) {
            return true;
        }
        // The classes must match exactly, so a subclass instance never equals a plain GeoPoint.
        if(o.getClass() != this.getClass()) {
            return false;
        }
        GeoPoint geopoint= (GeoPoint) o;
        return geopoint.lat == this.lat && geopoint.lon == this.lon;
    }

    @Override
    public int hashCode() {
        // Uses the same two ints as equals, so equal points hash alike.
        return (this.lat * 17 + this.lon) * 37;
    }

    /**
     * Reads latitude and longitude values in turn. Each value is the change from the previous
     * point, so lat and lng build up as running totals. An empty string gives an empty list, and a
     * string that ends partway through a value throws from charAt.
     */
    public static final List<GeoPoint> decodePoly(String encoded) {
        List<GeoPoint> lines = new ArrayList<>();
        int index = 0;
        int len = encoded.length();
        int lat = 0;
        int lng = 0;

        while (index < len) {
            int shift = 0;
            int result = 0;

            int b;
            do {
                // Each character minus 63 carries 5 data bits, lowest first, and a value of 32 or
                // more means another character follows.
                b = encoded.charAt(index++) - 63;
                result |= (b & 31) << shift;
                shift += 5;
            } while (b >= 32);

            // The low bit holds the sign: 'A' gives b 2 and a delta of +1, '@' gives b 1 and a
            // delta of -1, and '?' gives 0.
            int dlat = (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            lat += dlat;
            shift = 0;
            result = 0;

            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 31) << shift;
                shift += 5;
            } while (b >= 32);

            int dlng = (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            lng += dlng;
            // Values are in units of 1E-5 degree, so multiplying by 10 gives the micro-degrees the
            // int constructor expects: a delta of 1 becomes 10.
            GeoPoint p = new GeoPoint(lat*10, lng*10);
            lines.add(p);
        }

        return lines;
    }

    @Override
    public void toJson(JsonWriter jsonWriter) throws IOException {

        jsonWriter.beginObject();
        jsonWriter.name("lat").value(getLatitude());
        jsonWriter.name("lng").value(getLongitude());
        jsonWriter.endObject();
    }

    @Override
    public GeoPoint fromJson(JsonReader jsonReader) throws IOException {
        jsonReader.beginObject();
        // A missing key leaves 0 and other keys are skipped; the result is a new point, not this
        // one.
        double lat = 0, lng = 0;
        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();
            switch (name) {
                case "lat":
                    lat = jsonReader.nextDouble();
                    break;
                case "lng":
                    lng = jsonReader.nextDouble();
                    break;
                default:
                    jsonReader.skipValue();
            }
        }
        jsonReader.endObject();
        return new GeoPoint(lat,lng);
    }
}

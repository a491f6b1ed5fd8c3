/*
 * Holds a latitude/longitude pair in degrees and serializes it as a JSON object with "lat" and
 * "lng" members. It also decodes encoded polyline strings into lists of such points. The decoder
 * is static and builds each point from running sums of the decoded deltas.
 */
package nl.solleria.jimbo.objects;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Basic location info: Latitude and Longitude
 * 
 * 
 */
public class Location extends JsonListSerializer<Location> implements JsonSerializable<Location> {

	private double lat;
	private double lng;

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public Location() {
	}

	public Location(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}

	/**
	 * Copies both coordinates from source, which must be non-null.
	 */
	public Location(Location source) {
		lat = source.lat;
		lng = source.lng;
	}

	/**
	 * De-serializes a Location
	 * 
	 * @param reader
	 *            The JsonReader to read from
	 */
	@Override
	public Location fromJson(JsonReader reader) throws IOException {
		// Keys absent from the object leave that coordinate at 0.0, and unknown keys are skipped.
		final Location location = new Location();
		reader.beginObject();
		while (reader.hasNext()) {
			switch (reader.nextName()) {
			case "lat":
				location.lat = reader.nextDouble();
				break;
			case "lng":
				location.lng = reader.nextDouble();
				break;
			default:
				reader.skipValue();
			}
		}
		reader.endObject();
		return location;
	}

	/**
	 * Serializes a Location
	 * 
	 * @param writer
	 *            The JsonWriter to write to
	 * 
	 */
	@Override
	public void toJson(JsonWriter writer) throws IOException {
		writer.beginObject();
		writer.name("lat");
		writer.value(lat);
		writer.name("lng");
		writer.value(lng);
		writer.endObject();
	}

	/**
	 * Decodes an encoded polyline
	 * 
	 * @param encoded
	 *            Encoded String
	 * @return List of locations (lat, lng)
	 */
	public static List<Location> decodePoly(String encoded) {
		// Empty input gives an empty list. Each pass reads one latitude delta and then one
		// longitude delta. A string that ends inside a value makes charAt throw
		// StringIndexOutOfBoundsException.
		List<Location> poly = new ArrayList<>();
		int index = 0;
		final int len = encoded.length();
		int lat = 0;
		int lng = 0;

		while (index < len) {
			int b;
			int shift = 0;
			int result = 0;
			// Each character minus 63 holds five data bits plus a continuation bit (0x20). Chunks
			// come low bits first, so each one is shifted five places further than the last.
			do {
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			// The lowest bit marks a negative delta, which is stored inverted. 'A' (65) gives 2,
			// an even value, so the delta is +1. '@' (64) gives 1, an odd value, so the delta is
			// ~0 = -1.
			int dlat = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
			lat += dlat;

			shift = 0;
			result = 0;
			do {
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			int dlng = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
			lng += dlng;
			// Coordinates accumulate as integer hundred-thousandths of a degree, so a running sum
			// of 5220000 becomes 52.2.
			poly.add(new Location(lat / 1E5, lng / 1E5));
		}

		return poly;
	}

}

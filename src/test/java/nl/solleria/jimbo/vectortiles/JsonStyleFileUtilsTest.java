/*
 * Checks that changePaths streams JSON from a reader to a writer. It replaces the string values
 * found at path keys, including one array element and one nested field. Everything else must be
 * copied unchanged and compactly: numbers, booleans, null and untouched arrays.
 */
package nl.solleria.jimbo.vectortiles;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import org.junit.Test;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

public class JsonStyleFileUtilsTest {

    @Test
    public void replacesTheStringsAtThePathsAndCopiesTheRest() throws Exception {
        Map<String, String> paths = new HashMap<>();
        paths.put("$.tiles[0]", "file://pkg/{z}/{x}/{y}.pbf");
        paths.put("$.sources.composite.url", "file://pkg/tiles.json");
        paths.put("$.sprite", "file://style/sprites/outdoors");
        StringWriter out = new StringWriter();

        // Only tiles[0] is targeted in the tiles array, so "b" at index 1 must pass through as is.
        JsonStyleFileUtils.changePaths(new JsonReader(new StringReader(
                "{\"tiles\": [\"a\", \"b\"], \"sprite\": \"s\", \"sources\": {\"composite\": {\"url\": \"u\", \"maxzoom\": 14}},"
                        + " \"layers\": [{\"id\": \"x\", \"minzoom\": 16.5, \"visible\": true, \"filter\": null, \"text-font\": [\"a\"]}]}")),
                new JsonWriter(out), paths);

        // Output has no whitespace and keeps 14 as an integer and 16.5 as a decimal.
        assertEquals("{\"tiles\":[\"file://pkg/{z}/{x}/{y}.pbf\",\"b\"],\"sprite\":\"file://style/sprites/outdoors\","
                        + "\"sources\":{\"composite\":{\"url\":\"file://pkg/tiles.json\",\"maxzoom\":14}},"
                        + "\"layers\":[{\"id\":\"x\",\"minzoom\":16.5,\"visible\":true,\"filter\":null,\"text-font\":[\"a\"]}]}",
                out.toString());
    }
}

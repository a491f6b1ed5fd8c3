/*
 * Stand-in for the route server's route endpoints (part of the server stand-in, see RouteServer).
 * It reads the catalogue folder on every request:
 *   themes.json           the route themes (a categorisation),
 *   routes/*.json         {"publishedState": "live"|"test", "route": {...}, "points": {table: [row, ...]}},
 *   packages/*.json       {"publishedState": ..., "package": {...}, "pages": {"name.html": "<html>..."}},
 * and builds the binary parts (package ZIPs with mois.sqlite, the mapdata.sqlite tile archive,
 * media files, images) on the fly. Relative "images/..." values in served JSON, the data links and
 * the route link point back at this server.
 */
package routeserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import org.osmdroid.tileprovider.modules.SqlTileWriter;
import org.sqlite.SQLiteConfig;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class RouteHandlers {

    /**
     * The tables of a route's mois.sqlite with their columns, filled from the route's "points".
     */
    protected static final Map<String, String[]> POINT_TABLES = new LinkedHashMap<>();

    static {
        POINT_TABLES.put("mois", new String[]{"location", "json"});
        POINT_TABLES.put("instructions", new String[]{"id", "json"});
        POINT_TABLES.put("amenities", new String[]{"id", "json"});
        POINT_TABLES.put("pois", new String[]{"json"});
    }

    /** Zoom levels of the placeholder tiles, and the tile source name osmdroid reads them under. */
    protected static final int MIN_ZOOM = 10, MAX_ZOOM = 14;
    protected static final String TILE_PROVIDER = "Mapnik";

    /** Placeholder colours, picked by name. */
    protected static final int[] COLOURS = {0x2e7d32, 0x1565c0, 0xef6c00, 0x6a1b9a, 0xc62828, 0x00838f};

    protected final RouteServer server;
    /** Built ZIPs, by catalogue file, its modification time and the kind of ZIP. */
    protected final Map<String, byte[]> zips = new ConcurrentHashMap<>();

    public RouteHandlers(RouteServer server) {
        this.server = server;
    }

    public void register() {
        server.handle("/api/routes/", this::routes);
        server.handle("/api/route/", this::route);
        server.handle("/api/themes/", exchange -> RouteServer.sendJson(exchange, linked(read(new File(server.getCatalogue(), "themes.json"))).toString()));
        server.handle("/api/packages/", this::packages);
        server.handle("/files/", this::file);
        server.handle("/images/", exchange -> RouteServer.send(exchange, 200, "image/png", png(colour(exchange.getRequestURI().getPath()), 64)));
    }

    protected String base() {
        return "http://127.0.0.1:" + server.getPort();
    }

    /** The route list: {meta, routes: [{route: {...}}]}, by route.publishedState and count. */
    protected void routes(HttpExchange exchange) throws IOException {
        Map<String, String> query = RouteServer.query(exchange);
        sendList(exchange, "routes", "routes", "route", "route.publishedState", query, this::servedRoute);
    }

    /** The offline packages: {meta, objects: [{object: {...}}]}, by publishedState and count. */
    protected void packages(HttpExchange exchange) throws IOException {
        Map<String, String> query = RouteServer.query(exchange);
        sendList(exchange, "packages", "objects", "object", "publishedState", query, this::servedPackage);
    }

    protected void sendList(HttpExchange exchange, String folder, String listTag, String tag, String stateParameter,
                            Map<String, String> query, Served served) throws IOException {
        boolean test = "test".equals(query.get(stateParameter));
        int count = query.containsKey("count") ? Integer.parseInt(query.get("count")) : Integer.MAX_VALUE;
        JsonArray list = new JsonArray();
        int found = 0;
        for (File file : files(folder)) {
            JsonObject entry = read(file);
            String state = entry.get("publishedState").getAsString();
            // Test mode sees the routes in test besides the live ones.
            if ("live".equals(state) || (test && "test".equals(state))) {
                found++;
                if (list.size() < count) {
                    JsonObject element = new JsonObject();
                    element.add(tag, served.object(file, entry));
                    list.add(element);
                }
            }
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("numFound", found);
        meta.addProperty("start", 0);
        meta.addProperty("count", list.size());
        JsonObject body = new JsonObject();
        body.add("meta", meta);
        body.add(listTag, list);
        RouteServer.sendJson(exchange, body.toString());
    }

    /** A bare route by id: /api/route/{id}/ */
    protected void route(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/api/route/".length()).replace("/", "");
        for (File file : files("routes")) {
            JsonObject entry = read(file);
            if (id.equals(entry.getAsJsonObject("route").get("id").getAsString())) {
                RouteServer.sendJson(exchange, servedRoute(file, entry).toString());
                return;
            }
        }
        RouteServer.notFound(exchange);
    }

    /** /files/routes/{id}/data.zip, /files/routes/{id}/tiles.zip, /files/routes/{id}/vectortiles.zip and /files/packages/{id}.zip */
    protected void file(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        if (path.length == 5 && path[2].equals("routes")) {
            for (File file : files("routes")) {
                JsonObject entry = read(file);
                if (path[3].equals(entry.getAsJsonObject("route").get("id").getAsString())) {
                    byte[] zip = "data.zip".equals(path[4]) ? routeData(file, entry)
                            : "tiles.zip".equals(path[4]) ? tiles(file, entry)
                            : "vectortiles.zip".equals(path[4]) ? vectorTiles(file, entry) : null;
                    if (zip != null) {
                        RouteServer.send(exchange, 200, "application/zip", zip);
                        return;
                    }
                }
            }
        } else if (path.length == 4 && path[2].equals("packages")) {
            for (File file : files("packages")) {
                JsonObject entry = read(file);
                if (path[3].equals(entry.getAsJsonObject("package").get("id").getAsString() + ".zip")) {
                    RouteServer.send(exchange, 200, "application/zip", pages(file, entry));
                    return;
                }
            }
        }
        RouteServer.notFound(exchange);
    }

    protected interface Served {
        JsonObject object(File file, JsonObject entry) throws IOException;
    }

    protected JsonObject servedRoute(File file, JsonObject entry) throws IOException {
        JsonObject route = linked(entry.getAsJsonObject("route"));
        String id = route.get("id").getAsString();
        int version = route.getAsJsonObject("meta").get("version").getAsInt();
        JsonObject link = new JsonObject();
        link.addProperty("rel", "self");
        link.addProperty("href", base() + "/api/route/" + id + "/");
        route.add("link", link);
        route.add("routeDataLink", dataLink("routeData", "/files/routes/" + id + "/data.zip", version, routeData(file, entry)));
        route.add("tilesDataLink", dataLink("tiles", "/files/routes/" + id + "/tiles.zip", version, tiles(file, entry)));
        route.add("vectorTilesLink", dataLink("vectorTiles", "/files/routes/" + id + "/vectortiles.zip", version, vectorTiles(file, entry)));
        return route;
    }

    protected JsonObject servedPackage(File file, JsonObject entry) throws IOException {
        JsonObject pack = linked(entry.getAsJsonObject("package"));
        JsonArray dataLinks = new JsonArray();
        dataLinks.add(dataLink("pages", "/files/packages/" + pack.get("id").getAsString() + ".zip",
                pack.getAsJsonObject("meta").get("version").getAsInt(), pages(file, entry)));
        pack.add("dataLinks", dataLinks);
        return pack;
    }

    protected JsonObject dataLink(String rel, String path, int version, byte[] zip) {
        JsonObject link = new JsonObject();
        link.addProperty("rel", rel);
        link.addProperty("href", base() + path);
        link.addProperty("version", version);
        link.addProperty("size", zip.length);
        return link;
    }

    /**
     * A copy in which every string that starts with "images/" is a URL of this server.
     */
    protected <T extends JsonElement> T linked(T element) {
        JsonElement copy = element.deepCopy();
        if (copy.isJsonObject()) {
            for (Map.Entry<String, JsonElement> member : copy.getAsJsonObject().entrySet()) {
                member.setValue(linked(member.getValue()));
            }
        } else if (copy.isJsonArray()) {
            JsonArray array = copy.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                array.set(i, linked(array.get(i)));
            }
        } else if (copy.isJsonPrimitive() && copy.getAsJsonPrimitive().isString() && copy.getAsString().startsWith("images/")) {
            copy = new JsonPrimitive(base() + "/" + copy.getAsString());
        }
        return (T) copy;
    }

    /**
     * The route data ZIP: mois.sqlite with the route's points, and every file its points name
     * under media/ and poi_images/ (the media files under media/ by their "location").
     */
    protected byte[] routeData(File file, JsonObject entry) {
        return zip(file, "data", () -> {
            JsonObject points = entry.has("points") ? entry.getAsJsonObject("points") : new JsonObject();
            Map<String, byte[]> files = new LinkedHashMap<>();
            files.put("mois.sqlite", sqlite(connection -> {
                for (Map.Entry<String, String[]> table : POINT_TABLES.entrySet()) {
                    String[] columns = table.getValue();
                    try (Statement statement = connection.createStatement()) {
                        statement.executeUpdate("create table " + table.getKey() + " (" + String.join(", ", columns) + ")");
                    }
                    String marks = String.join(", ", Collections.nCopies(columns.length, "?"));
                    try (PreparedStatement insert = connection.prepareStatement("insert into " + table.getKey()
                            + " (" + String.join(", ", columns) + ") values (" + marks + ")")) {
                        for (JsonElement row : points.has(table.getKey()) ? points.getAsJsonArray(table.getKey()) : new JsonArray()) {
                            for (int i = 0; i < columns.length; i++) {
                                JsonElement value = row.getAsJsonObject().get(columns[i]);
                                insert.setString(i + 1, value == null || value.isJsonNull() ? null
                                        : value.isJsonPrimitive() ? value.getAsString() : value.toString());
                            }
                            insert.executeUpdate();
                        }
                    }
                }
            }));
            Set<String> names = new TreeSet<>();
            collectFiles(points, names);
            for (JsonElement row : points.has("mois") ? points.getAsJsonArray("mois") : new JsonArray()) {
                names.add("media/" + row.getAsJsonObject().get("location").getAsString());
            }
            for (String name : names) {
                files.put(name, media(name));
            }
            return files;
        });
    }

    protected void collectFiles(JsonElement element, Set<String> names) {
        if (element.isJsonObject()) {
            element.getAsJsonObject().entrySet().forEach(member -> collectFiles(member.getValue(), names));
        } else if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(item -> collectFiles(item, names));
        } else if (element.isJsonPrimitive() && (element.getAsString().startsWith("media/") || element.getAsString().startsWith("poi_images/"))) {
            names.add(element.getAsString());
        }
    }

    /**
     * The raster tiles ZIP: mapdata.sqlite, an osmdroid tile archive (tiles(key, provider, tile),
     * the key as osmdroid's archive reader computes it from z/x/y) with a plain tile, one colour per zoom level, for every tile of
     * forEachTile.
     */
    protected byte[] tiles(File file, JsonObject entry) {
        return zip(file, "tiles", () -> {
            Map<String, byte[]> files = new LinkedHashMap<>();
            files.put("mapdata.sqlite", sqlite(connection -> {
                try (Statement statement = connection.createStatement()) {
                    statement.executeUpdate("create table tiles (key integer, provider text, tile blob, primary key (key, provider))");
                }
                try (PreparedStatement insert = connection.prepareStatement("insert into tiles (key, provider, tile) values (?, ?, ?)")) {
                    forEachTile(entry, (zoom, x, y) -> {
                        insert.setLong(1, SqlTileWriter.getIndex(x, y, zoom));
                        insert.setString(2, TILE_PROVIDER);
                        insert.setBytes(3, png(0xf2efe9 - 0x080808 * (zoom - MIN_ZOOM), 256));
                        insert.executeUpdate();
                    });
                }
            }));
            return files;
        });
    }

    /**
     * The vector tiles ZIP: a plain (empty) vector tile {z}/{x}/{y}.pbf for every tile of forEachTile.
     */
    protected byte[] vectorTiles(File file, JsonObject entry) {
        return zip(file, "vectortiles", () -> {
            Map<String, byte[]> files = new LinkedHashMap<>();
            forEachTile(entry, (zoom, x, y) -> files.put(zoom + "/" + x + "/" + y + ".pbf", new byte[0]));
            return files;
        });
    }

    protected interface TileVisitor {
        void tile(int zoom, int x, int y) throws IOException, SQLException;
    }

    /** Visits every tile of the route's bbox ("swLon swLat,neLon neLat") at zoom levels MIN_ZOOM to MAX_ZOOM. */
    protected static void forEachTile(JsonObject entry, TileVisitor visitor) throws IOException, SQLException {
        String[] corners = entry.getAsJsonObject("route").get("bbox").getAsString().split(",");
        double[] sw = Arrays.stream(corners[0].trim().split(" ")).mapToDouble(Double::parseDouble).toArray();
        double[] ne = Arrays.stream(corners[1].trim().split(" ")).mapToDouble(Double::parseDouble).toArray();
        for (int zoom = MIN_ZOOM; zoom <= MAX_ZOOM; zoom++) {
            for (int x = tileX(sw[0], zoom); x <= tileX(ne[0], zoom); x++) {
                for (int y = tileY(ne[1], zoom); y <= tileY(sw[1], zoom); y++) {
                    visitor.tile(zoom, x, y);
                }
            }
        }
    }

    protected static int tileX(double lon, int zoom) {
        return (int) Math.floor((lon + 180) / 360 * (1 << zoom));
    }

    protected static int tileY(double lat, int zoom) {
        double radians = Math.toRadians(lat);
        return (int) Math.floor((1 - Math.log(Math.tan(radians) + 1 / Math.cos(radians)) / Math.PI) / 2 * (1 << zoom));
    }

    /** The offline package ZIP: its HTML pages. */
    protected byte[] pages(File file, JsonObject entry) {
        return zip(file, "pages", () -> {
            Map<String, byte[]> files = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> page : entry.getAsJsonObject("pages").entrySet()) {
                files.put(page.getKey(), page.getValue().getAsString().getBytes(StandardCharsets.UTF_8));
            }
            return files;
        });
    }

    protected interface Contents {
        Map<String, byte[]> files() throws IOException, SQLException;
    }

    protected byte[] zip(File file, String kind, Contents contents) {
        return zips.computeIfAbsent(file.getPath() + "@" + file.lastModified() + "#" + kind, key -> {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                    for (Map.Entry<String, byte[]> entry : contents.files().entrySet()) {
                        zip.putNextEntry(new ZipEntry(entry.getKey()));
                        zip.write(entry.getValue());
                        zip.closeEntry();
                    }
                }
                return bytes.toByteArray();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    protected interface Filler {
        void fill(Connection connection) throws SQLException, IOException;
    }

    /** The bytes of a new SQLite database that the filler made. */
    protected static byte[] sqlite(Filler filler) throws IOException, SQLException {
        File database = File.createTempFile("routeserver", ".sqlite");
        try {
            try (Connection connection = new SQLiteConfig().createConnection("jdbc:sqlite:" + database.getAbsolutePath())) {
                filler.fill(connection);
            }
            return Files.readAllBytes(database.toPath());
        } finally {
            database.delete();
        }
    }

    /**
     * A placeholder media file by its extension: a WAV of half a second of silence, an MP4
     * container header without tracks, or else a solid PNG.
     */
    protected static byte[] media(String name) throws IOException {
        if (name.endsWith(".wav")) {
            int samples = 4000;
            ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
            wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                    .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                    .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
            while (wav.hasRemaining()) {
                wav.put((byte) 0x80);
            }
            return wav.array();
        }
        if (name.endsWith(".mp4")) {
            return ByteBuffer.allocate(24).putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0x200)
                    .put("isommp41".getBytes(StandardCharsets.US_ASCII)).array();
        }
        return png(colour(name), 64);
    }

    protected static int colour(String name) {
        return COLOURS[Math.floorMod(name.hashCode(), COLOURS.length)];
    }

    protected static byte[] png(int rgb, int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[size * size];
        Arrays.fill(pixels, rgb);
        image.setRGB(0, 0, size, size, pixels, 0, size);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    protected List<File> files(String folder) {
        File[] files = new File(server.getCatalogue(), folder).listFiles((dir, name) -> name.endsWith(".json"));
        List<File> sorted = new ArrayList<>(files == null ? new ArrayList<>() : Arrays.asList(files));
        sorted.sort(null);
        return sorted;
    }

    protected static JsonObject read(File file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }
}

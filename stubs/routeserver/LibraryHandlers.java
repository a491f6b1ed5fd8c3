/*
 * Part of the route server stand-in (see RouteServer): the endpoints of the library calls that no
 * app screen makes, answered from the catalogue folder's records, and a crash-report endpoint that
 * keeps what it receives.
 *   GET  /api/spots/?...          spots.json (array of spots), query parameters applied
 *   GET  /api/spots/<usoId>/      one spot of spots.json
 *   GET  /api/events/?...         events.json (array of events), query parameters applied
 *   GET  /api/events/<usoId>/     one event of events.json
 *   GET  /api/related/?id=<id>    related.json ({"<id>": [{"_clazz": ..., "id": ...}]})
 *   GET  /api/actions/, /api/action_categories/, /api/version/, /api/categorisation/
 *                                 actions.json, action_categories.json, api_version.json,
 *                                 categorisation.json as they are
 *   POST /api/crashreports/       the form fields, kept as a JSON file in <catalogue>/crashreports/
 */
package routeserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class LibraryHandlers {

    /**
     * Radius in metres around the location of a location query; the matches come nearest first.
     */
    public static final double NEAR_RADIUS = 10000;

    /** Parameters with a meaning of their own; any other one filters on the record field it names. */
    protected static final List<String> KNOWN = Arrays.asList("ids", "search.all", "sort", "location.lat",
            "location.lng", "bbox.ne.lat", "bbox.ne.lng", "bbox.sw.lat", "bbox.sw.lng", "period.startDate",
            "period.endDate", "count", "start", "language", "id");

    protected final File catalogue;
    protected final AtomicInteger reports = new AtomicInteger();

    public LibraryHandlers(File catalogue) {
        this.catalogue = catalogue;
    }

    public static void register(RouteServer server) {
        LibraryHandlers handlers = new LibraryHandlers(server.getCatalogue());
        server.handle("/api/spots/", exchange -> handlers.search(exchange, "/api/spots/", "spots.json", false));
        server.handle("/api/events/", exchange -> handlers.search(exchange, "/api/events/", "events.json", true));
        server.handle("/api/related/", handlers::related);
        server.handle("/api/actions/", exchange -> handlers.file(exchange, "actions.json"));
        server.handle("/api/action_categories/", exchange -> handlers.file(exchange, "action_categories.json"));
        server.handle("/api/version/", exchange -> handlers.file(exchange, "api_version.json"));
        server.handle("/api/categorisation/", exchange -> handlers.file(exchange, "categorisation.json"));
        server.handle("/api/crashreports/", handlers::crashReport);
    }

    protected void file(HttpExchange exchange, String name) throws IOException {
        File file = new File(catalogue, name);
        if (file.isFile()) {
            RouteServer.send(exchange, 200, "application/json; charset=utf-8", Files.readAllBytes(file.toPath()));
        } else {
            RouteServer.notFound(exchange);
        }
    }

    protected JsonElement read(String name) throws IOException {
        File file = new File(catalogue, name);
        if (!file.isFile()) {
            return null;
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }

    /**
     * A list request gets {meta, objects: [{object}]} of the records that match all parameters; a
     * path with an id after the prefix gets that one record, bare.
     */
    protected void search(HttpExchange exchange, String prefix, String name, boolean events) throws IOException {
        JsonElement all = read(name);
        String id = exchange.getRequestURI().getPath().substring(prefix.length()).replace("/", "");
        if (all == null) {
            RouteServer.notFound(exchange);
            return;
        }
        List<JsonObject> records = new ArrayList<>();
        for (JsonElement record : all.getAsJsonArray()) {
            records.add(record.getAsJsonObject());
        }
        if (!id.isEmpty()) {
            for (JsonObject record : records) {
                if (id.equals(string(record, "usoId"))) {
                    RouteServer.sendJson(exchange, record.toString());
                    return;
                }
            }
            RouteServer.notFound(exchange);
            return;
        }
        Map<String, List<String>> query = parameters(exchange.getRequestURI().getRawQuery());
        List<JsonObject> found = select(records, query, events);
        int count = query.containsKey("count") ? Math.min(Integer.parseInt(first(query, "count")), found.size()) : found.size();
        sendList(exchange, found.size(), found.subList(0, count));
    }

    protected List<JsonObject> select(List<JsonObject> records, Map<String, List<String>> query, boolean events) {
        List<JsonObject> found = new ArrayList<>();
        final Map<JsonObject, Double> distances = new IdentityHashMap<>();
        final Map<JsonObject, Integer> scores = new IdentityHashMap<>();
        String ids = first(query, "ids");
        String search = first(query, "search.all");
        for (JsonObject record : records) {
            JsonObject location = events ? object(object(record, "spot"), "location") : object(record, "location");
            if (ids != null && !Arrays.asList(ids.split(";")).contains(string(record, "usoId"))) {
                continue;
            }
            if (search != null) {
                Integer score = score(record, search);
                if (score == null) {
                    continue;
                }
                scores.put(record, score);
            }
            if (query.containsKey("location.lat")) {
                if (location == null) {
                    continue;
                }
                double distance = distance(number(query, "location.lat"), number(query, "location.lng"),
                        location.get("lat").getAsDouble(), location.get("lng").getAsDouble());
                if (distance > NEAR_RADIUS) {
                    continue;
                }
                distances.put(record, distance);
            }
            if (query.containsKey("bbox.ne.lat") && (location == null
                    || !between(location.get("lat").getAsDouble(), number(query, "bbox.sw.lat"), number(query, "bbox.ne.lat"))
                    || !between(location.get("lng").getAsDouble(), number(query, "bbox.sw.lng"), number(query, "bbox.ne.lng")))) {
                continue;
            }
            if (events && !inPeriod(object(record, "eventTime"), first(query, "period.startDate"), first(query, "period.endDate"))) {
                continue;
            }
            if (!fieldsMatch(record, records, query)) {
                continue;
            }
            found.add(record);
        }
        if (!distances.isEmpty()) {
            Collections.sort(found, Comparator.comparing(distances::get));
        }
        if ("relevance".equals(first(query, "sort")) && !scores.isEmpty()) {
            Collections.sort(found, Comparator.comparing((JsonObject record) -> scores.get(record)).reversed());
        }
        for (int i = 0; i < found.size(); i++) {
            found.set(i, language(found.get(i), first(query, "language")));
        }
        return found;
    }

    /**
     * Every word of the search must occur in a name or description; a word in a name counts twice.
     * Null when a word is missing.
     */
    protected Integer score(JsonObject record, String search) {
        String name = text(record.get("name"));
        String description = text(record.get("description"));
        int score = 0;
        for (String word : search.toLowerCase(Locale.ROOT).split("\\s+")) {
            if (word.isEmpty()) {
                continue;
            }
            if (!name.contains(word) && !description.contains(word)) {
                return null;
            }
            score += (name.contains(word) ? 2 : 0) + (description.contains(word) ? 1 : 0);
        }
        return score;
    }

    /**
     * An event is in the period when it starts before period.endDate (the first day after the
     * period, as EventsFilter ends a day at the next midnight) and does not end before
     * period.startDate. Dates compare as yyyy-MM-dd strings.
     */
    protected boolean inPeriod(JsonObject eventTime, String startDate, String endDate) {
        String start = eventTime == null ? null : string(eventTime, "startDateTime");
        String end = eventTime == null ? null : string(eventTime, "endDateTime");
        if (start == null) {
            return startDate == null && endDate == null;
        }
        start = start.substring(0, 10);
        end = end == null ? start : end.substring(0, 10);
        return (endDate == null || start.compareTo(endDate) < 0) && (startDate == null || end.compareTo(startDate) >= 0);
    }

    /**
     * A parameter that names a field of any record (a category filter such as roles=..., or an
     * extra parameter) keeps the records whose field holds one of its values; others are ignored.
     */
    protected boolean fieldsMatch(JsonObject record, List<JsonObject> records, Map<String, List<String>> query) {
        for (Map.Entry<String, List<String>> parameter : query.entrySet()) {
            if (KNOWN.contains(parameter.getKey()) || !anyHas(records, parameter.getKey())) {
                continue;
            }
            boolean holds = false;
            for (String value : parameter.getValue()) {
                holds |= holds(record.get(parameter.getKey()), value);
            }
            if (!holds) {
                return false;
            }
        }
        return true;
    }

    protected static boolean anyHas(List<JsonObject> records, String field) {
        for (JsonObject record : records) {
            if (record.has(field)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A string or number equal to the value, or an array or object with such an element or member.
     */
    protected static boolean holds(JsonElement element, String value) {
        if (element == null || element.isJsonNull()) {
            return false;
        }
        if (element.isJsonPrimitive()) {
            return element.getAsString().equals(value);
        }
        Iterable<JsonElement> parts = element.isJsonArray() ? element.getAsJsonArray()
                : new ArrayList<>(element.getAsJsonObject().asMap().values());
        for (JsonElement part : parts) {
            if (holds(part, value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With a language, each localized text that has that language keeps only it.
     */
    protected static JsonObject language(JsonObject record, String language) {
        if (language == null) {
            return record;
        }
        JsonObject copy = record.deepCopy();
        for (Map.Entry<String, JsonElement> field : copy.entrySet()) {
            if (!field.getValue().isJsonArray()) {
                continue;
            }
            JsonArray kept = new JsonArray();
            for (JsonElement entry : field.getValue().getAsJsonArray()) {
                if (entry.isJsonObject() && language.equals(string(entry.getAsJsonObject(), "language"))) {
                    kept.add(entry);
                }
            }
            if (kept.size() > 0) {
                field.setValue(kept);
            }
        }
        return copy;
    }

    protected void related(HttpExchange exchange) throws IOException {
        JsonElement all = read("related.json");
        String id = first(parameters(exchange.getRequestURI().getRawQuery()), "id");
        if (all == null || id == null) {
            RouteServer.notFound(exchange);
            return;
        }
        JsonElement related = all.getAsJsonObject().get(id);
        List<JsonObject> objects = new ArrayList<>();
        if (related != null) {
            for (JsonElement object : related.getAsJsonArray()) {
                objects.add(object.getAsJsonObject());
            }
        }
        sendList(exchange, objects.size(), objects);
    }

    protected static void sendList(HttpExchange exchange, int numFound, List<JsonObject> objects) throws IOException {
        JsonObject meta = new JsonObject();
        meta.addProperty("numFound", numFound);
        meta.addProperty("start", 0);
        meta.addProperty("count", objects.size());
        JsonArray list = new JsonArray();
        for (JsonObject object : objects) {
            JsonObject wrapper = new JsonObject();
            wrapper.add("object", object);
            list.add(wrapper);
        }
        JsonObject response = new JsonObject();
        response.add("meta", meta);
        response.add("objects", list);
        RouteServer.sendJson(exchange, response.toString());
    }

    /**
     * Keeps the posted form fields as one JSON file per report (time-count.json) in the catalogue's
     * crashreports folder.
     */
    protected void crashReport(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            RouteServer.send(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
        }
        Map<String, String> fields = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> field : parameters(new String(body.toByteArray(), StandardCharsets.UTF_8)).entrySet()) {
            fields.put(field.getKey(), field.getValue().get(0));
        }
        File folder = new File(catalogue, "crashreports");
        folder.mkdirs();
        File report = new File(folder, System.currentTimeMillis() + "-" + reports.incrementAndGet() + ".json");
        File part = new File(folder, report.getName() + ".part");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(part), StandardCharsets.UTF_8)) {
            new Gson().toJson(fields, writer);
        }
        // a reader of the folder sees whole reports only
        Files.move(part.toPath(), report.toPath());
        RouteServer.send(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The decoded parameters of a query or form body, each name with all its values in order.
     */
    protected static Map<String, List<String>> parameters(String raw) throws UnsupportedEncodingException {
        Map<String, List<String>> parameters = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8");
                String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
                parameters.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
            }
        }
        return parameters;
    }

    protected static String first(Map<String, List<String>> query, String name) {
        return query.containsKey(name) ? query.get(name).get(0) : null;
    }

    protected static double number(Map<String, List<String>> query, String name) {
        return Double.parseDouble(first(query, name));
    }

    protected static boolean between(double value, double low, double high) {
        return value >= low && value <= high;
    }

    protected static JsonObject object(JsonObject parent, String name) {
        return parent != null && parent.has(name) && parent.get(name).isJsonObject() ? parent.getAsJsonObject(name) : null;
    }

    protected static String string(JsonObject parent, String name) {
        return parent.has(name) && parent.get(name).isJsonPrimitive() ? parent.get(name).getAsString() : null;
    }

    /** All values of a localized text, lower case. */
    protected static String text(JsonElement localized) {
        StringBuilder text = new StringBuilder();
        if (localized != null && localized.isJsonArray()) {
            for (JsonElement entry : localized.getAsJsonArray()) {
                String value = entry.isJsonObject() ? string(entry.getAsJsonObject(), "value") : null;
                text.append(value == null ? "" : value.toLowerCase(Locale.ROOT)).append('\n');
            }
        }
        return text.toString();
    }

    /** Great-circle distance in metres. */
    protected static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}

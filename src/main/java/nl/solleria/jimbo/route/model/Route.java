/*
 * Models a route package that is read from and written to JSON with Gson's streaming reader and
 * writer, and gives the rest of the app its links, images, start point and themes. fromJson builds
 * a fresh Route from one JSON object and toJson writes the same keys back; state and
 * distanceToCurrentLocation are in neither, so they live only in memory. The static useVectorTiles
 * flag, shared by every route, decides which tile link getDataLinks hands out. The nested
 * RouteThemes and MediaThemes hold theme data: a list of theme guids, and a map from media id to
 * theme id used to look up icons.
 */
package nl.solleria.jimbo.route.model;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.solleria.jimbo.general.BoundingBox;
import nl.solleria.jimbo.general.GeoPoint;
import nl.solleria.jimbo.general.categorisation.Categorisation;
import nl.solleria.jimbo.objects.DataLink;
import nl.solleria.jimbo.objects.Imagable;
import nl.solleria.jimbo.objects.Image;
import nl.solleria.jimbo.objects.JsonListSerializer;
import nl.solleria.jimbo.objects.JsonSerializable;
import nl.solleria.jimbo.objects.Link;
import nl.solleria.jimbo.objects.LocalizedString;
import nl.solleria.jimbo.objects.LocalizedTextProperties;
import nl.solleria.jimbo.objects.Meta;
import nl.solleria.jimbo.objects.Role;
import nl.solleria.jimbo.objects.json.JsonParseUtils;

public class Route
        extends JsonListSerializer<Route>
        implements Imagable, nl.solleria.jimbo.objects.Package, JsonSerializable<Route> {

    /**
     * Global switch read on each getDataLinks call; changing it changes the links of every route
     * at once, including ones already loaded.
     */
    public static boolean useVectorTiles = false;

    protected Meta meta = null;
    protected Meta installedMeta = null;
    protected String id = null;
    protected String guid = null;
    /**
     * Not part of the JSON, so a route from fromJson always starts as NOT_INSTALLED; it also takes
     * part in equals and hashCode.
     */
    protected State state = State.NOT_INSTALLED;
    /**
     * These texts start as empty LocalizedString objects, so a route made with new Route() has
     * non-null texts until fromJson or a setter replaces them.
     */
    protected LocalizedString name = new LocalizedString();
    protected LocalizedString description = new LocalizedString();
    protected LocalizedString lengthDescription = new LocalizedString();
    protected LocalizedTextProperties localizedCharacteristics = new LocalizedTextProperties();
    protected LocalizedString summary = new LocalizedString();
    protected List<Image> images = new ArrayList<>();
    protected String color = "#ffff0000"; // red by default
    /**
     * Only the first entry counts as the route's start, for getStartLocation, getBbox and the
     * extra startingSpot key written by toJson.
     */
    protected List<StartLocation> startingSpots = new ArrayList<>();
    /**
     * Stays 0 when the JSON has no length key.
     */
    protected Integer length = 0;
    /**
     * When null, getBbox builds a box from the start point instead.
     */
    protected BoundingBox bbox = null;
    protected Link link = null;
    protected DataLink routeDataLink = null;
    protected DataLink tilesDataLink = null;
    protected DataLink vectorTilesLink = null;
    protected List<Role> roles = new ArrayList<>();
    protected MediaThemes mediaThemes = new MediaThemes();
    protected RouteThemes routeThemes = new RouteThemes();
    protected boolean isPrivate = false;
    protected boolean isPlanned = false;
    protected boolean dogsAllowed = false;
    protected Organisation organisation = null;
    /**
     * Read and written under the JSON key polylines; it has no default, so it stays null when that
     * key is absent.
     */
    protected List<RoutePart> routeParts;
    /**
     * Set only through setDistanceToCurrentLocation and never serialized.
     */
    protected double distanceToCurrentLocation = 0;

    @Override
    public List<DataLink> getDataLinks() {
        // Always two entries: the route data link first, then one tile link; either may be null,
        // as nothing here checks them.
        ArrayList<DataLink> dataLinks = new ArrayList<>();
        dataLinks.add(this.routeDataLink);

        // The vector link replaces the raster one rather than being added next to it.
        if(useVectorTiles) {
            dataLinks.add(this.vectorTilesLink);
        }
        else {
            dataLinks.add(this.tilesDataLink);
        }

        return dataLinks;
    }

    /**
     * Returns the first starting spot, or null when the list is null or empty.
     */
    public StartLocation getStartLocation() {
        if (startingSpots != null && startingSpots.size() > 0) {
            return startingSpots.get(0);
        } else {
            return null;
        }
    }

    @Override
    public String getThumbNailImageUrl() {
        return Image.getThumbnailUrl(this.getImages());
    }

    public String getImageUrl() {
        return Image.getImageUrl(this.getImages());
    }

    @Override
    public String toString() {
        return PackageUtils.toString(this);
    }

    /**
     * Writes one JSON object whose keys match those fromJson reads; the scalar length and flags
     * come last, straight to the writer.
     */
    @Override
    public void toJson(JsonWriter writer) throws IOException {
        writer.beginObject();
        JsonParseUtils.jwValueOrNull(writer, "meta", meta);
        JsonParseUtils.jwValueOrNull(writer, "installedMeta", installedMeta);
        JsonParseUtils.jwValueOrNull(writer, "id", id);
        JsonParseUtils.jwValueOrNull(writer, "guid", guid);
        JsonParseUtils.jwValueOrNull(writer, "link", link);
        JsonParseUtils.jwValueOrNull(writer, "routeDataLink", routeDataLink);
        JsonParseUtils.jwValueOrNull(writer, "tilesDataLink", tilesDataLink);
        JsonParseUtils.jwValueOrNull(writer, "vectorTilesLink", vectorTilesLink);
        JsonParseUtils.jwValueOrNull(writer, "name", name);
        JsonParseUtils.jwValueOrNull(writer, "description", description);
        JsonParseUtils.jwValueOrNull(writer, "lengthDescription", lengthDescription);
        JsonParseUtils.jwValueOrNull(writer, "characteristics", localizedCharacteristics);
        JsonParseUtils.jwValueOrNull(writer, "summary", summary);
        JsonParseUtils.jwValueOrNull(writer, "color", color);
        JsonParseUtils.jwValueOrNull(writer, "startingSpots", startingSpots);
        // The list was written just before this key, so fromJson reading this output keeps the
        // list and skips the single value.
        if (startingSpots != null && startingSpots.size() > 0) {
            JsonParseUtils.jwValueOrNull(writer, "startingSpot", startingSpots.get(0));
        }
        JsonParseUtils.jwValueOrNull(writer, "images", images);
        JsonParseUtils.jwValueOrNull(writer, "bbox", bbox);
        JsonParseUtils.jwValueOrNull(writer, "polylines", routeParts);
        JsonParseUtils.jwValueOrNull(writer, "roles", roles);
        // The casts make overload resolution treat these as JsonSerializable values rather than by
        // their Map and List types, so each writes itself through its own toJson.
        JsonParseUtils.jwValueOrNull(writer, "mediaThemeIds", (JsonSerializable) mediaThemes);
        JsonParseUtils.jwValueOrNull(writer, "routeThemeIds", (JsonSerializable) routeThemes);
        JsonParseUtils.jwValueOrNull(writer, "organisation", organisation);
        // Written directly, so these keys appear even when they hold their defaults.
        writer.name("length");
        writer.value(length);
        writer.name("isPrivate");
        writer.value(isPrivate);
        writer.name("isPlanned");
        writer.value(isPlanned);
        writer.name("dogsAllowed");
        writer.value(dogsAllowed);

        writer.endObject();
    }

    /**
     * Two routes are equal when id, guid and state all match; guid may be null on both sides,
     * while id is compared with equals directly.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Route route = (Route) o;

        if (!getId().equals(route.getId())) {
            return false;
        }

        if (getGuid() != null ? !getGuid().equals(route.getGuid()) : route.getGuid() != null) {
            return false;
        }

        return getState() == route.getState();
    }

    /**
     * Uses the same three fields as equals, so equal routes hash alike; because setState changes
     * state, a route's hash changes with it, so a route kept in a hash set or as a map key must
     * not change state while stored.
     */
    @Override
    public int hashCode() {
        int result = getId().hashCode();
        result = 31 * result + (getGuid() != null ? getGuid().hashCode() : 0);
        result = 31 * result + getState().hashCode();
        return result;
    }

    /**
     * Ignores this instance and fills a new Route, so any Route, even an empty one, can serve as
     * the parser. Keys may come in any order; unknown keys are skipped, absent keys leave the
     * defaults (color stays red, state NOT_INSTALLED), and a repeated key overwrites the earlier
     * value.
     */
    @Override
    public Route fromJson(JsonReader reader) throws IOException {
        Route route = new Route();
        reader.beginObject();

        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "meta":
                    route.meta = JsonParseUtils.jrNextValueOrNull(reader, Meta.class);
                    break;
                case "installedMeta":
                    route.installedMeta = JsonParseUtils.jrNextValueOrNull(reader, Meta.class);
                    break;
                case "id":
                    route.id = JsonParseUtils.jrNextStringOrNull(reader);
                    break;
                case "guid":
                    route.guid = JsonParseUtils.jrNextStringOrNull(reader);
                    break;
                case "link":
                    route.link = JsonParseUtils.jrNextValueOrNull(reader, Link.class);
                    break;
                case "routeDataLink":
                    route.routeDataLink = JsonParseUtils.jrNextValueOrNull(reader, DataLink.class);
                    break;
                case "tilesDataLink":
                    route.tilesDataLink = JsonParseUtils.jrNextValueOrNull(reader, DataLink.class);
                    break;
                case "vectorTilesLink":
                    route.vectorTilesLink = JsonParseUtils.jrNextValueOrNull(reader, DataLink.class);
                    break;
                case "name":
                    route.name = JsonParseUtils.jrNextValueOrNull(reader, LocalizedString.class);
                    break;
                case "description":
                    route.description = JsonParseUtils.jrNextValueOrNull(reader, LocalizedString.class);
                    break;
                case "lengthDescription":
                    route.lengthDescription = JsonParseUtils.jrNextValueOrNull(reader, LocalizedString.class);
                    break;
                case "summary":
                    route.summary = JsonParseUtils.jrNextValueOrNull(reader, LocalizedString.class);
                    break;
                case "characteristics":
                    route.localizedCharacteristics = JsonParseUtils.jrNextValueOrNull(reader, LocalizedTextProperties.class);
                    break;
                case "color":
                    route.color = JsonParseUtils.jrNextStringOrNull(reader);
                    break;
                case "images":
                    route.images = JsonParseUtils.jrNextListOrNull(reader, Image.class);
                    break;
                case "startingSpots":
                    route.startingSpots = JsonParseUtils.jrNextListOrNull(reader, StartLocation.class);
                    break;
                case "startingSpot":
                    // Used only when no "startingSpots" list was read earlier in the object. If
                    // the list came first, this key is skipped, so the list always wins. A null
                    // list counts as no list.
                    if (route.startingSpots == null || route.startingSpots.size() == 0) {
                        route.startingSpots = new ArrayList<>();
                        route.startingSpots.add(JsonParseUtils.jrNextValueOrNull(reader, StartLocation.class));
                    } else {
                        reader.skipValue();
                    }
                    break;
                case "bbox":
                    route.bbox = JsonParseUtils.jrNextValueOrNull(reader, BoundingBox.class);
                    break;
                case "polylines":
                    route.routeParts = JsonParseUtils.jrNextListOrNull(reader, RoutePart.class);
                    break;
                case "roles":
                    route.roles = JsonParseUtils.jrNextListOrNull(reader, Role.class);
                    break;
                // The JSON under this key is an array of id pairs; see MediaThemes for its shape.
                case "mediaThemeIds":
                    route.mediaThemes = JsonParseUtils.jrNextValueOrNull(reader, MediaThemes.class);
                    break;
                case "routeThemeIds":
                    route.routeThemes = JsonParseUtils.jrNextValueOrNull(reader, RouteThemes.class);
                    break;
                case "organisation":
                    route.organisation = JsonParseUtils.jrNextValueOrNull(reader, Organisation.class);
                    break;
                // nextInt throws if the value is not a number, which aborts reading the whole
                // route.
                case "length":
                    route.length = reader.nextInt();
                    break;
                case "isPrivate":
                    route.isPrivate = reader.nextBoolean();
                    break;
                case "isPlanned":
                    route.isPlanned = reader.nextBoolean();
                    break;
                case "dogsAllowed":
                    route.dogsAllowed = reader.nextBoolean();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }

        reader.endObject();
        return route;
    }

    public double getDistanceToCurrentLocation() {
        return distanceToCurrentLocation;
    }

    public void setDistanceToCurrentLocation(double distanceToCurrentLocation) {
        this.distanceToCurrentLocation = distanceToCurrentLocation;
    }

    @Override
    public Meta getMeta() {
        return meta;
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }

    @Override
    public Meta getInstalledMeta() {
        return installedMeta;
    }

    @Override
    public void setInstalledMeta(Meta installedMeta) {
        this.installedMeta = installedMeta;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public LocalizedString getName() {
        return name;
    }

    public void setName(LocalizedString name) {
        this.name = name;
    }

    @Override @NonNull
    public State getState() {
        return state;
    }

    @Override
    public void setState(@NonNull State state) {
        this.state = state;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public LocalizedString getDescription() {
        return description;
    }

    public void setDescription(LocalizedString description) {
        this.description = description;
    }

    public LocalizedString getLengthDescription() {
        return lengthDescription;
    }

    public void setLengthDescription(LocalizedString lengthDescription) {
        this.lengthDescription = lengthDescription;
    }

    public LocalizedTextProperties getLocalizedCharacteristics() {
        return localizedCharacteristics;
    }

    public void setLocalizedCharacteristics(LocalizedTextProperties localizedCharacteristics) {
        this.localizedCharacteristics = localizedCharacteristics;
    }

    public LocalizedString getSummary() {
        return summary;
    }

    public void setSummary(LocalizedString summary) {
        this.summary = summary;
    }

    public List<Image> getImages() {
        return images;
    }

    public void setImages(List<Image> images) {
        this.images = images;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public List<StartLocation> getStartingSpots() {
        return startingSpots;
    }

    public void setStartingSpots(List<StartLocation> startingSpots) {
        this.startingSpots = startingSpots;
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    /**
     * When no bbox is set, builds a new box at the single start point on every call without
     * storing it; that path needs at least one starting spot with a location, since a null from
     * getStartLocation leads to a NullPointerException.
     */
    public BoundingBox getBbox() {
        if (bbox == null) {
            return new BoundingBox(new GeoPoint(getStartLocation().getLocation().getLat(),
                    getStartLocation().getLocation().getLng()));
        } else {
            return bbox;
        }
    }

    public void setBbox(BoundingBox bbox) {
        this.bbox = bbox;
    }

    public DataLink getRouteDataLink() {
        return routeDataLink;
    }

    public void setRouteDataLink(DataLink routeDataLink) {
        this.routeDataLink = routeDataLink;
    }

    public DataLink getTilesDataLink() {
        return tilesDataLink;
    }

    public void setTilesDataLink(DataLink tilesDataLink) {
        this.tilesDataLink = tilesDataLink;
    }

    public DataLink getVectorTilesLink() {
        return vectorTilesLink;
    }

    public void setVectorTilesLink(DataLink vectorTilesLink) {
        this.vectorTilesLink = vectorTilesLink;
    }

    public List<Role> getRoles() {
        return roles;
    }

    public void setRoles(List<Role> roles) {
        this.roles = roles;
    }

    /**
     * A null field yields a fresh empty MediaThemes that is not stored, so changes made to it are
     * lost; call setMediaThemes to keep them.
     */
    public MediaThemes getMediaThemes() {
        return mediaThemes == null ? new MediaThemes() : mediaThemes;
    }

    public void setMediaThemes(MediaThemes mediaThemes) {
        this.mediaThemes = mediaThemes;
    }

    /**
     * Same null fallback as getMediaThemes: the empty RouteThemes returned is not stored.
     */
    public RouteThemes getRouteThemes() {
        return routeThemes == null ? new RouteThemes() : routeThemes;
    }

    public void setRouteThemes(RouteThemes routeThemes) {
        this.routeThemes = routeThemes;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setPrivate(boolean aPrivate) {
        isPrivate = aPrivate;
    }

    public boolean isPlanned() {
        return isPlanned;
    }

    public void setPlanned(boolean planned) {
        isPlanned = planned;
    }

    public boolean isDogsAllowed() {
        return dogsAllowed;
    }

    public void setDogsAllowed(boolean dogsAllowed) {
        this.dogsAllowed = dogsAllowed;
    }

    public Link getLink() {
        return link;
    }

    public void setLink(Link link) {
        this.link = link;
    }

    public List<RoutePart> getRouteParts() {
        return routeParts;
    }

    public void setRouteParts(List<RoutePart> routeParts) {
        this.routeParts = routeParts;
    }

    public Organisation getOrganisation() {
        return organisation;
    }

    public void setOrganisation(Organisation organisation) {
        this.organisation = organisation;
    }

    /**
     * Defers to Imagable's default getFocus.
     */
    @Override
    public Pair getFocus() {
        return Imagable.super.getFocus();
    }

    /**
     * Theme guids kept as a plain list in input order. In JSON each is an object with a guid key,
     * so [{"guid":"a"},{"guid":"b","x":1}] reads as [a, b]; other keys are dropped, an object
     * without guid adds nothing, and duplicates are kept.
     */
    public static class RouteThemes extends ArrayList<String> implements JsonSerializable<RouteThemes> {
        @Override
        public RouteThemes fromJson(JsonReader reader) throws IOException {
            RouteThemes themeIds = new RouteThemes();
            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginObject();
                while (reader.hasNext()) {
                    switch (reader.nextName()) {
                        case "guid":
                            themeIds.add(JsonParseUtils.jrNextStringOrNull(reader));
                            break;
                        default:
                            reader.skipValue();
                            break;
                    }
                }
                reader.endObject();
            }

            reader.endArray();

            return themeIds;
        }

        @Override
        public void toJson(JsonWriter writer) throws IOException {
            writer.beginArray();
            for (String id : this) {
                writer.beginObject();
                writer.name("guid");
                writer.value(id);
                writer.endObject();
            }

            writer.endArray();
        }
    }

    /**
     * Maps a media id to the id of its theme, so each media id has at most one theme.
     */
    public static class MediaThemes extends HashMap<String, String> implements JsonSerializable<MediaThemes> {
        @Override
        public MediaThemes fromJson(JsonReader reader) throws IOException {
            MediaThemes mediaThemeIds = new MediaThemes();
            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginObject();
                String mediaId = null, themeId = null;
                while (reader.hasNext()) {
                    switch (reader.nextName()) {
                        case "mediaId":
                            mediaId = JsonParseUtils.jrNextStringOrNull(reader);
                            break;
                        case "themeId":
                            themeId = JsonParseUtils.jrNextStringOrNull(reader);
                            break;
                        default:
                            reader.skipValue();
                            break;
                    }
                }

                // A pair is stored only when both ids are present and non-null; a repeated mediaId
                // replaces the earlier theme, so
                // [{"mediaId":"m","themeId":"t1"},{"mediaId":"m","themeId":"t2"}] gives {m=t2}.
                if (mediaId != null && themeId != null) {
                    mediaThemeIds.put(mediaId, themeId);
                }

                reader.endObject();
            }

            reader.endArray();

            return mediaThemeIds;
        }

        @Override
        public void toJson(JsonWriter writer) throws IOException {
            writer.beginArray();
            // Order follows HashMap iteration, so the written array need not match the order it
            // was read in.
            for (Map.Entry<String, String> mediaAndTheme : entrySet()) {
                writer.beginObject();
                writer.name("mediaId");
                writer.value(mediaAndTheme.getKey());
                writer.name("themeId");
                writer.value(mediaAndTheme.getValue());
                writer.endObject();
            }
            writer.endArray();
        }


        /**
         * Looks up the theme of the media id and asks the categorisation for that category's icon;
         * returns null when the media id has no theme, otherwise whatever the categorisation
         * returns.
         */
        @Nullable
        public Bitmap getIconFor(Categorisation categorisation, String mediaId) {
            String themeId = this.get(mediaId);
            if (themeId != null) {
                return categorisation.getIconForCategoryId(themeId);
            }

            return null;
        }

        /**
         * Same lookup as getIconFor, but for the map icon.
         */
        @Nullable
        public Bitmap getMapIconFor(Categorisation categorisation, String mediaId) {
            String themeId = this.get(mediaId);
            if (themeId != null) {
                return categorisation.getMapIconForCategoryId(themeId);
            }

            return null;
        }
    }
}

package nl.solleria.jimbo.route.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.util.Pair;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.x5.template.Chunk;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import nl.solleria.jimbo.objects.Image;
import nl.solleria.jimbo.objects.JsonListSerializer;
import nl.solleria.jimbo.objects.LocalizedString;
import nl.solleria.jimbo.objects.Location;
import nl.solleria.jimbo.objects.json.JsonParseUtils;

public class MediaRoutepoint extends JsonListSerializer<MediaRoutepoint> implements Routepoint {
    public static final String MEDIA_TYPE_VIDEO = "video";
    public static final String MEDIA_TYPE_AUDIO = "audio";
    public static final String MEDIA_TYPE_IMAGE = "image";

    protected String guid;
    protected LocalizedString name;
    protected LocalizedString description;
    protected LocalizedString source;
    protected List<Image> images;
    protected Location location;
    protected Location trigger;
    protected String type;
    protected List<OpeningPeriod> openingPeriods;

    /**
     * mediaBasePath replaces a leading "media/" in thumbnail paths, and mediaPath is the file the
     * full URL points at; fromJson passes both on to every instance it creates.
     */
    protected String mediaBasePath;
    protected String mediaPath;

    public MediaRoutepoint() {

    }

    /**
     * fromJson uses this constructor so that parsed instances inherit the prototype's media paths.
     */
    public MediaRoutepoint(String mediaBasePath, String mediaPath) {
        setMediaPaths(mediaBasePath, mediaPath);
    }

    /**
     * compare two media routepoints, based on the GUID
     * @param object
     * @return true if two objects are equal
     */
    @Override
    public boolean equals(Object object) {
        // An instance without a guid equals nothing, not even itself; fromJson always sets a guid,
        // so this only affects instances built directly with a constructor.
        if(object == null || guid == null) {
            return false;
        }
        if(object instanceof MediaRoutepoint == false) {
            return false;
        }
        MediaRoutepoint second = (MediaRoutepoint)object;
        return guid.equals(second.guid);
    }

    @Override
    public int hashCode() {
        // Agrees with equals: the same guid gives the same hash, and a null guid hashes to 0.
        return guid != null ? guid.hashCode() : 0;
    }

    public void setMediaPaths(String mediaBasePath, String mediaPath) {
        this.mediaBasePath = mediaBasePath;
        this.mediaPath = mediaPath;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getGuid() {
        return guid;
    }

    @Override
    public String getCombinedId() {
        // getClass() formats as "class " plus the full name, e.g. "abc-class
        // nl.solleria.jimbo.route.model.MediaRoutepoint".
        return String.format("%s-%s", guid, getClass());
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public Location getTriggerLocation() {
        return trigger;
    }

    @Override
    public String getThumbNailImageUrl() {
        String value = Image.getThumbnailUrl(images);
        if(value != null) {
            if(value.startsWith("media/")) {
                value = mediaBasePath + value.substring("media/".length());
            }
            value = "file://" + value;
        }
        return value;
    }

    @Override
    public String getFullImageUrl() {
        // mediaPath is used as is, without the "media/" rewrite that the thumbnail path gets.
        return "file://" + mediaPath;
    }

    @Override
    public Pair<Double, Double> getFocus() {
        return Image.getFocus(images);
    }

    public Bitmap getBitMap() {
        return ThumbnailUtils.createVideoThumbnail(Uri.parse(getFullImageUrl()).getPath(),
            MediaStore.Images.Thumbnails.MINI_KIND);
    }

    @Override
    public String getName() {
        // name is dereferenced without a check, unlike description, so the parsed JSON must have
        // contained "name".
        return name.getLocalizedValue();
    }

    @Override
    public String getDefaultName() {
        return name.getDefaultValue();
    }

    @Override
    public String getDescription(Context context) {
        return description == null ? "" : description.getLocalizedValue();
    }

    @Override
    public void fillTemplate(Chunk chunk, Context context) {
        chunk.set("displayName", getName());
        chunk.set("description", getDescription(context));
        // source is dereferenced without a check too, so filling a template requires a parsed
        // "source".
        chunk.set("source", source.getLocalizedValue());
    }

    @Override
    public boolean isOpen(Date atTime) {
        // A null or empty list of periods counts as open at any time.
        return OpeningPeriod.periodsContains(openingPeriods, atTime);
    }

    @Override
    public MediaRoutepoint fromJson(JsonReader jr) throws IOException {
        // The result is a new object, not this, so the receiver only supplies the media paths.
        MediaRoutepoint instance = new MediaRoutepoint(mediaBasePath, mediaPath);
        jr.beginObject();
        while (jr.hasNext()) {
            // Unknown keys are skipped in the default branch, and a repeated key overwrites the
            // earlier value.
            switch(jr.nextName()) {

                case "guid":
                    instance.guid = JsonParseUtils.jrNextStringOrNull(jr);
                    break;
                case "name":
                    instance.name = JsonParseUtils.jrNextValueOrNull(jr, LocalizedString.class);
                    break;
                case "description":
                    instance.description = JsonParseUtils.jrNextValueOrNull(jr, LocalizedString.class);
                    break;
                case "source":
                    instance.source = JsonParseUtils.jrNextValueOrNull(jr, LocalizedString.class);
                    break;
                case "images":
                    instance.images = JsonParseUtils.jrNextListOrNull(jr, Image.class);
                    break;
                case "location":
                    instance.location = JsonParseUtils.jrNextValueOrNull(jr, Location.class);
                    break;
                case "trigger":
                    instance.trigger = JsonParseUtils.jrNextValueOrNull(jr, Location.class);
                    break;
                case "openingPeriods":
                    instance.openingPeriods = JsonParseUtils.jrNextListOrNull(jr, OpeningPeriod.class);
                    break;
                case "_clazz":
                    // Only these three class names set type; any other value, or a missing
                    // "_clazz", leaves type null.
                    String classValue = JsonParseUtils.jrNextStringOrNull(jr);
                    if("uso.components.route.model.RouteMediaMovie".equals(classValue)) {
                        instance.type = MEDIA_TYPE_VIDEO;
                    } else if("uso.components.route.model.RouteMediaImage".equals(classValue)) {
                        instance.type = MEDIA_TYPE_IMAGE;
                    } else if("uso.components.route.model.RouteMediaAudio".equals(classValue)) {
                        instance.type = MEDIA_TYPE_AUDIO;
                    }
                    break;
                default:
                    jr.skipValue();
                    break;
            }
        }
        jr.endObject();

        //fallback when no guid is given
        if(instance.guid == null) {
            // Because of this, parsing the same guid-less JSON twice gives two objects that are
            // not equal.
            instance.guid = UUID.randomUUID().toString();
        }
        return instance;
    }

    @Override
    public void toJson(JsonWriter jsonWriter) throws IOException {
        throw new IOException("Not implemented");
    }
}

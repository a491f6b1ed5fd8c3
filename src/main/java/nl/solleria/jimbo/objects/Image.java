/*
 * Image reference with a full URL, a thumbnail URL and an optional focus point, read from and
 * written to JSON. JSON keys are camelCase (imageUrl, thumbnailUrl) while the fields keep
 * snake_case names. The focus lives under a nested metadata object as focus_x and focus_y. The
 * static helpers take values from the first image of a list, the way Event uses its images.
 */
package nl.solleria.jimbo.objects;

import android.support.v4.util.Pair;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.List;

import nl.solleria.jimbo.objects.json.JsonParseUtils;

public class Image extends JsonListSerializer<Image> implements JsonListSerializable<Image>, Imagable {

    private String image_url;

    private String thumbnail_url;

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public String getThumbnail_url() {
        return thumbnail_url;
    }

    public void setThumbnail_url(String thumbnail_url) {
        this.thumbnail_url = thumbnail_url;
    }

    /**
     * An (x, y) pair; null when the JSON had no metadata object or lacked either coordinate.
     */
    private Pair<Double, Double> focus;

    @Override
    public Pair<Double, Double> getFocus() {
        return focus;
    }

    public void setFocus(Pair<Double, Double> focus) {
        this.focus = focus;
    }

    @Override
    public String getThumbNailImageUrl() {
        return this.thumbnail_url;
    }


    public static String getThumbnailUrl(List<Image> imageList)
    {
        // A null or empty list, or a first image without a thumbnail, all give null; other images
        // in the list are not searched.
        if (imageList != null && imageList.size() > 0 && imageList.get(0).thumbnail_url != null)
            return imageList.get(0).thumbnail_url;
        return null;
    }

    public static String getImageUrl(List<Image> imageList)
    {
        if (imageList != null && imageList.size() > 0 && imageList.get(0).image_url != null)
            return imageList.get(0).image_url;
        return null;
    }

    public static Pair<Double,Double> getFocus(List<Image> imageList)
    {
        // Returns the first image's focus only when that image has an image URL; otherwise null.
        if (imageList != null && imageList.size() > 0 && imageList.get(0).image_url != null)
            return imageList.get(0).getFocus();
        return null;
    }

    @Override
    public Image fromJson(JsonReader reader) throws IOException {

        // Builds a new Image, so the receiver is only a factory, e.g. for listFromJson.
        Image i = new Image();
        reader.beginObject();

        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "imageUrl":

                    i.setImage_url(JsonParseUtils.jrNextStringOrNull(reader));
                    break;
                case "thumbnailUrl":
                    i.setThumbnail_url(JsonParseUtils.jrNextStringOrNull(reader));
                    break;
                case "metadata":
                    // When metadata is not an object, such as null, the break below is never
                    // reached and control falls through to default, which discards the value with
                    // skipValue.
                    if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                        reader.beginObject();
                        Double focus_x = null;
                        Double focus_y = null;
                        while (reader.hasNext()) {
                            switch (reader.nextName()) {
                                case "focus_x":
                                    focus_x = reader.nextDouble();
                                    break;
                                case "focus_y":
                                    focus_y = reader.nextDouble();
                                    break;
                                default:
                                    reader.skipValue();
                                    break;
                            }
                        }
                        // A focus is stored only when both coordinates were seen; for
                        // {"focus_x":0.3} alone, focus stays null.
                        if (focus_x != null && focus_y != null)
                            i.setFocus(new Pair<Double, Double>(focus_x, focus_y));
                        reader.endObject();
                        break;
                    }
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();

        return i;
    }

    @Override
    public void toJson(JsonWriter writer) throws IOException {
        writer.beginObject();
        JsonParseUtils.jwValueOrNull(writer, "imageUrl", image_url);
        JsonParseUtils.jwValueOrNull(writer, "thumbnailUrl", thumbnail_url);
        // metadata is written only when a focus exists, mirroring fromJson, so an image without a
        // focus carries no metadata key.
        if (this.focus != null) {
            writer.name("metadata");
            writer.beginObject();
            writer.name("focus_x");
            writer.value(this.focus.first);
            writer.name("focus_y");
            writer.value(this.focus.second);
            writer.endObject();
        }
        writer.endObject();
    }
}

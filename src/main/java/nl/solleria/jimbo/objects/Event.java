/*
 * Model of an event with localized names and descriptions, a spot, start and end times,
 * subcategories, images, contact info and a link, all read from JSON. fromJson walks the object's
 * keys and hands each nested value to that type's own parser (LocalizedString, Spot, EventTime,
 * Image, ContactInfo, Link). getName and getDescription resolve the localized maps through
 * LocalizedString.getLocalizedValue. The image getters look only at the first image of the list.
 */
package nl.solleria.jimbo.objects;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.List;

import nl.solleria.jimbo.objects.json.JsonParseUtils;

public class Event implements JsonSerializable<Event>, Describable, Imagable
{

    private String usoId;
    /**
     * Starts as an empty map so getName and getDescription can read it on an Event made with new
     * Event() or parsed from JSON without that key.
     */
    private LocalizedString localizedNames = new LocalizedString();
    private LocalizedString localizedDescriptions = new LocalizedString();
    private ContactInfo contactInfo;

    public void setUsoId(String usoId) {
        this.usoId = usoId;
    }

    public String getUsoId()
    {
        return this.usoId;
    }

    private Link link;

    public void setLink(Link link) {
        this.link = link;
    }

    public Link getLink() {
        return link;
    }

    /**
     * These stay null unless fromJson finds the matching key or a setter is called.
     */
    private List<String> subCategories;
    private Spot spot;
    private List<Image> images;
    private EventTime eventTime;

    public Spot getSpot() {
        return spot;
    }

    public void setSpot(Spot spot) {
        this.spot = spot;
    }

    /**
     * Picks the name for the app's current language, then the "nl" entry, then the first stored
     * one.
     */
    public String getName() {
        return localizedNames.getLocalizedValue();
    }

    public LocalizedString getLocalizedNames() {
        return localizedNames;
    }

    @Override
    public String getDescription() {
        return localizedDescriptions.getLocalizedValue();
    }

    public void setEventTime(EventTime eventTime) {
        this.eventTime = eventTime;
    }

    public EventTime getEventTime() {
        return eventTime;
    }

    public void setLocalizedNames(LocalizedString localizedNames) {
        this.localizedNames = localizedNames;
    }

    public LocalizedString getLocalizedDescriptions() {
        return localizedDescriptions;
    }

    public void setLocalizedDescriptions(LocalizedString localizedDescriptions) {
        this.localizedDescriptions = localizedDescriptions;
    }

    public void setSubCategories(List<String> subCategories) {
        this.subCategories = subCategories;
    }

    public List<String> getSubCategories() {
        return subCategories;
    }

    public void setImages(List<Image> images) {
        this.images = images;
    }

    public List<Image> getImages() {
        return  images;
    }

    @Override
    public String getThumbNailImageUrl()
    {
        // Returns the first image's thumbnail URL, or null when there are no images; later images
        // are never consulted.
        if (this.images != null && this.images.size() > 0)
        {
            return this.images.get(0).getThumbnail_url();
        }
        return null;
    }

    public String getImageUrl()
    {
        // Same first-image rule as the thumbnail, but for the full image URL.
        if (this.images != null && this.images.size() > 0)
        {
            return this.images.get(0).getImage_url();
        }
        return null;
    }

    public ContactInfo getContactInfo() {
        return contactInfo;
    }

    public void setContactInfo(ContactInfo contactInfo) {
        this.contactInfo = contactInfo;
    }

    /**
     * Returns a new Event and leaves this one unchanged. Keys that are absent keep the defaults:
     * names and descriptions start as empty LocalizedStrings, also when the JSON gives null, and
     * everything else starts as null. Unknown keys are skipped.
     */
    @Override
    public Event fromJson(JsonReader reader) throws IOException {
        reader.beginObject();
        Event event = new Event();
        while(reader.hasNext())
        {
            switch (reader.nextName())
            {
                case "name":
                    event.localizedNames = JsonParseUtils.jrNextValueOrNull(reader, LocalizedString.class);
                    // Turns a JSON null into an empty LocalizedString, keeping the non-null state
                    // that getName relies on.
                    if (event.localizedNames == null) event.localizedNames = new LocalizedString();
                    break;
                case "description":
                    event.localizedDescriptions = JsonParseUtils.jrNextValueOrNull(reader, LocalizedString.class);
                    if (event.localizedDescriptions == null) event.localizedDescriptions = new LocalizedString();
                    break;
                case "spot":
                    event.spot = JsonParseUtils.jrNextValueOrNull(reader, Spot.class);
                    break;
                case "eventTime":
                    event.eventTime = JsonParseUtils.jrNextValueOrNull(reader, EventTime.class);
                    break;
                // The JSON key is lowercase "subcategories" while the field is subCategories; any
                // other spelling falls to the default branch and is skipped.
                case "subcategories":
                    event.subCategories = JsonParseUtils.processStringArray(reader);
                    break;
                case "images":
                    event.images = JsonParseUtils.jrNextListOrNull(reader, Image.class);
                    break;
                case "usoId":
                    event.usoId = JsonParseUtils.jrNextStringOrNull(reader);
                    break;
                case "contactInfo":
                    // ContactInfo parses through a static method, whereas Link needs a throwaway
                    // instance because its fromJson is an instance method returning a new Link.
                    event.setContactInfo(ContactInfo.fromJson(reader));
                    break;
                case "link":
                    event.setLink(new Link().fromJson(reader));
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();

        return event;
    }

    @Override
    public void toJson(JsonWriter writer) throws IOException {
        throw new RuntimeException("Not implemented yet");
    }
}

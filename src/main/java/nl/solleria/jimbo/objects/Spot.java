/*
 * Models a place that can be shown on a map: localized name and description, images, address,
 * coordinates, contact details, subcategories, roles and free-form additional data. fromJson reads
 * a JSON object member by member into a new Spot and hands nested values to the parsers of their
 * own types. Convenience getters pick the first image or subcategory and the localized name or
 * description. The map preview comes from MarkerFactory.
 */
package nl.solleria.jimbo.objects;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import nl.solleria.jimbo.MarkerFactory;
import nl.solleria.jimbo.objects.json.JsonParseUtils;

/**
 * Minimum information about a place, a location, anything you could physically pinpoint on a map.
 * 
 */
public class Spot extends JsonListSerializer<Spot> implements Imagable, Describable, JsonSerializable<Spot> {

	private LocalizedString localizedNames;
	private LocalizedString localizedDescriptions;
	private List<Image> images;
	private Address address;
	private Location location;
	private ContactInfo contactInfo;
	private List<String> subCategories;
	private String usoId;
	private List<Role> roles;
	/**
	 * Maps each outer key to a map of string pairs, as read by additionalDataFromJson.
	 */
	private HashMap<String, HashMap<String, String>> additionalData;
	/**
	 * Links to other objects.
	 */
	private List<RelatedObject> relatedObjects;

	public Spot() {
	}

	public void setUsoId(String usoId) {
		this.usoId = usoId;
	}

	@Override
	public String getUsoId() {
		return usoId;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public void setContactInfo(ContactInfo contactInfo) {
		this.contactInfo = contactInfo;
	}

	@Override
	public ContactInfo getContactInfo() {
		return contactInfo;
	}

	@Override
	public String getName() {
		// localizedNames must be set, either by the "name" key in fromJson or by the setter;
		// otherwise this call throws NullPointerException.
		return localizedNames.getLocalizedValue();
	}

	public void setSubCategories(List<String> subCategories) {
		this.subCategories = subCategories;
	}

	public List<String> getSubCategories() {
		return subCategories;
	}

	/**
	 * The first entry serves as the main subcategory. A null or empty list gives "" rather than
	 * null.
	 */
	public String getSubCategory() {
		if (subCategories != null && subCategories.size() > 0) {
			return subCategories.get(0);
		} else {
			return "";
		}
	}

	@Override
	public String getDescription() {
		// localizedDescriptions must be set, either by the "description" key in fromJson or by the
		// setter.
		return localizedDescriptions.getLocalizedValue();
	}

	@Override
	public String getThumbNailImageUrl() {
		// Only the first image is used, and no images gives null; getImageUrl follows the same
		// rule.
		if (images != null && images.size() > 0) {
			return images.get(0).getThumbnail_url();
		} else {
			return null;
		}
	}

	public String getImageUrl() {
		if (images != null && images.size() > 0) {
			return images.get(0).getImage_url();
		} else {
			return null;
		}
	}

	public Bitmap getPreview(Context context, int width, int height) {
		// The icon comes from MarkerFactory.getIconForSpot for this spot and context.
		return MarkerFactory.getIconForSpot(this, context);
	}

	public Bitmap getPreview(Context context) {
		return getPreview(context, 0, 0);
	}

	public void additionalDataFromJson(JsonReader reader) throws IOException {
		// Replaces any earlier data on this instance. Both levels must be JSON objects, and inner
		// values must be strings or numbers because nextString rejects other types. A repeated
		// inner key keeps the last value.
		this.additionalData = new HashMap<>();
		reader.beginObject();
		while (reader.hasNext()) {
			final String key = reader.nextName();
			final HashMap<String, String> value = new HashMap<>();
			reader.beginObject();
			while (reader.hasNext()) {
				value.put(reader.nextName(), reader.nextString());
			}
			reader.endObject();
			additionalData.put(key, value);
		}
		reader.endObject();
	}

	@Override
	public Spot fromJson(JsonReader reader) throws IOException {
		// Fills a new Spot rather than this one, and unknown keys are skipped.
		final Spot result = new Spot();
		reader.beginObject();
		while (reader.hasNext()) {
			switch (reader.nextName()) {
			case "name":
				result.localizedNames = JsonParseUtils.jrNextValueOrNull(reader, LocalizedString.class);
				break;
			case "description":
				result.localizedDescriptions = JsonParseUtils.jrNextValueOrNull(reader, LocalizedString.class);
				break;
			case "images":
				result.images = JsonParseUtils.jrNextListOrNull(reader, Image.class);
				break;
			case "address":
				result.address = Address.fromJson(reader);
				break;
			case "location":
				result.location = JsonParseUtils.jrNextValueOrNull(reader, Location.class);
				break;
			case "contactInfo":
				result.setContactInfo(ContactInfo.fromJson(reader));
				break;
			// The JSON key is all lowercase, unlike the field name.
			case "subcategories":
				result.setSubCategories(JsonParseUtils.processStringArray(reader));
				break;
			case "usoId":
				// Unlike most members here, usoId is read with nextString directly, so a JSON null
				// makes it throw.
				result.setUsoId(reader.nextString());
				break;
			case "roles":
				result.roles = JsonParseUtils.jrNextListOrNull(reader, Role.class);
				break;
			case "additionalData":
				// Called on result so that the map lands on the new Spot.
				result.additionalDataFromJson(reader);
				break;
			default:
				reader.skipValue();
			}
		}
		reader.endObject();

		return result;
	}

	@Override
	public void toJson(JsonWriter writer) throws IOException {
		throw new RuntimeException("Not implemented yet");
	}

	public LocalizedString getLocalizedNames() {
		return localizedNames;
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

	public List<Image> getImages() {
		return images;
	}

	public void setImages(List<Image> images) {
		this.images = images;
	}

	public List<Role> getRoles() {
		return roles;
	}

	public void setRoles(List<Role> roles) {
		this.roles = roles;
	}

	public HashMap<String, HashMap<String, String>> getAdditionalData() {
		return additionalData;
	}

	public void setAdditionalData(HashMap<String, HashMap<String, String>> additionalData) {
		this.additionalData = additionalData;
	}

	public void setRelatedObjects(List<RelatedObject> relatedObjects) {
		this.relatedObjects = relatedObjects;
	}

	public List<RelatedObject> getRelatedObjects() {
		return relatedObjects;
	}

}

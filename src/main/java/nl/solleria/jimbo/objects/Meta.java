/*
 * Records who created, changed and owns an object, when these happened, and its version number. It
 * moves these values between Java objects and JSON through the shared JsonParseUtils helpers. Two
 * checks build on the fields: whether the object was created within the last week, and whether one
 * record is older than another by version or by modification time.
 */
package nl.solleria.jimbo.objects;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;

import nl.solleria.jimbo.objects.json.JsonParseUtils;

/**
 * A Meta-object: creator, creation time, modificator, modification time, owner and version of an object.
 * 
 */
public class Meta implements JsonSerializable<Meta> {

	protected String creator;
	protected String modificator;
	protected String owner;
	protected Date creationTime;
	protected Date modificationTime;
	protected int version;

	/**
	 * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604800000.
	 */
	static long WEEK_MILLIS = 604800000;

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getModificator() {
		return modificator;
	}

	public void setModificator(String modificator) {
		this.modificator = modificator;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public Date getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(Date creationTime) {
		this.creationTime = creationTime;
	}

	public Date getModificationTime() {
		return modificationTime;
	}

	public void setModificationTime(Date modificationTime) {
		this.modificationTime = modificationTime;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public boolean isNew() {
		Date today = new Date();
		Date weekFromToday = new Date(today.getTime() + WEEK_MILLIS);
		// creationTime must be set before calling this.
		Date creationDatePlusWeek = new Date(creationTime.getTime() + WEEK_MILLIS);

		// Both tests hold together only when creation lies strictly within the last seven days.
		// For a creation three days ago, creation plus a week is four days ahead, which is after
		// now and before a week ahead. A creation time in the future fails the second test.
		return creationDatePlusWeek.after(today) && (creationDatePlusWeek.before(weekFromToday));
	}

	public boolean isOlderThan(Meta metaData) {
		// Either condition is enough, so a record with a higher version but an earlier
		// modification time still counts as older. When this version is not lower, both
		// modification times must be non-null.
		return this.version < metaData.version || this.modificationTime.before(metaData.modificationTime);
	}

	@Override
	public Meta fromJson(JsonReader reader) throws IOException {
		final Meta result = new Meta();
		reader.beginObject();
		while (reader.hasNext()) {
			switch (reader.nextName()) {
			case "creator":
				result.setCreator(JsonParseUtils.jrNextStringOrNull(reader));
				break;
			case "creationTime":
				result.setCreationTime(JsonParseUtils.jrNextDateOrNull(reader));
				break;
			case "modificationTime":
				result.setModificationTime(JsonParseUtils.jrNextDateOrNull(reader));
				break;
			case "modificator":
				result.setModificator(JsonParseUtils.jrNextStringOrNull(reader));
				break;
			case "owner":
				result.setOwner(JsonParseUtils.jrNextStringOrNull(reader));
				break;
			case "version":
				// nextInt reads a JSON number, and a missing "version" leaves 0.
				result.setVersion(reader.nextInt());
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
		writer.beginObject();
		JsonParseUtils.jwValueOrNull(writer, "creator", creator);
		JsonParseUtils.jwValueOrNull(writer, "creationTime", creationTime);
		JsonParseUtils.jwValueOrNull(writer, "modificationTime", modificationTime);
		JsonParseUtils.jwValueOrNull(writer, "modificator", modificator);
		JsonParseUtils.jwValueOrNull(writer, "owner", owner);
		// The version is written directly because an int has no null case.
		writer.name("version");
		writer.value(version);
		writer.endObject();
	}
}

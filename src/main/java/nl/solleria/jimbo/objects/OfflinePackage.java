/*
 * Describes a downloadable package by its id, name and data links, plus two Meta records: one for
 * the available package and one for the installed copy. It converts to and from a JSON object
 * through JsonParseUtils. Equality and hashing rest on the id alone. The install state is held in
 * memory and kept out of the JSON, so a parsed package starts as NOT_INSTALLED.
 */
package nl.solleria.jimbo.objects;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.solleria.jimbo.objects.json.JsonParseUtils;

public class OfflinePackage extends JsonListSerializer<OfflinePackage> implements Package,
		JsonSerializable<OfflinePackage> {

	/**
	 * These field defaults remain in place when fromJson finds no key for them.
	 */
	protected List<DataLink> dataLinks = new ArrayList<>();
	protected Meta meta = null;
	/**
	 * Set apart from meta. PackageUtils compares the two records to detect updates and treats a
	 * non-null value as installed.
	 */
	protected Meta installedMeta = null;
	protected String id = null;
	protected LocalizedString name = new LocalizedString();
	/**
	 * Neither written by toJson nor read by fromJson.
	 */
	protected State state = State.NOT_INSTALLED;

	@Override
	public List<DataLink> getDataLinks() {
		return dataLinks;
	}

	public void setDataLinks(List<DataLink> dataLinks) {
		this.dataLinks = dataLinks;
	}

	@Override
	public Meta getMeta() {
		return meta;
	}

	public void setMeta(Meta meta) {
		this.meta = meta;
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

	@Override
	public void setInstalledMeta(Meta installedMeta) {
		this.installedMeta = installedMeta;
	}

	@Override
	public Meta getInstalledMeta() {
		return installedMeta;
	}

	@Override
	public State getState() {
		return state;
	}

	@Override
	public void setState(State state) {
		this.state = state;
	}

	@Override
	public String toString() {
		// Needs a non-null name, because PackageUtils.toString asks it for a localized value.
		return PackageUtils.toString(this);
	}

	@Override
	public void toJson(JsonWriter writer) throws IOException {
		writer.beginObject();
		JsonParseUtils.jwValueOrNull(writer, "dataLinks", dataLinks);
		JsonParseUtils.jwValueOrNull(writer, "meta", meta);
		JsonParseUtils.jwValueOrNull(writer, "installedMeta", installedMeta);
		JsonParseUtils.jwValueOrNull(writer, "id", id);
		JsonParseUtils.jwValueOrNull(writer, "name", name);

		writer.endObject();
	}

	@Override
	public OfflinePackage fromJson(JsonReader reader) throws IOException {
		// Builds a new package rather than filling this one, and unknown keys are skipped.
		final OfflinePackage result = new OfflinePackage();
		reader.beginObject();
		while (reader.hasNext()) {
			switch (reader.nextName()) {
			case "dataLinks":
				result.dataLinks = JsonParseUtils.jrNextListOrNull(reader, DataLink.class);
				break;
			case "meta":
				result.meta = JsonParseUtils.jrNextValueOrNull(reader, Meta.class);
				break;
			case "installedMeta":
				result.installedMeta = JsonParseUtils.jrNextValueOrNull(reader, Meta.class);
				break;
			case "id":
				// A JSON null, as toJson writes for an unset id, leaves the id null.
				result.id = JsonParseUtils.jrNextStringOrNull(reader);
				break;
			case "name":
				result.name = JsonParseUtils.jrNextValueOrNull(reader, LocalizedString.class);
				break;
			default:
				reader.skipValue();
			}
		}
		reader.endObject();

		return result;
	}

	@Override
	public int hashCode() {
		// Only the id feeds the hash, which matches equals; a null id hashes to 31 × 1 + 0 = 31.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Requires an exact class match, so an instance of a subclass never equals an
		// OfflinePackage.
		if (getClass() != obj.getClass()) {
			return false;
		}
		OfflinePackage other = (OfflinePackage) obj;
		// Two packages with null ids are equal, and any difference in meta, name or links is
		// ignored.
		if (id == null) {
			if (other.id != null) {
				return false;
			}
		} else if (!id.equals(other.id)) {
			return false;
		}
		return true;
	}

}

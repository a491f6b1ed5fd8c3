/*
 * Defines what any package exposes: data links, metadata, name, id, installed metadata and a
 * mutable install state. Nested helpers interpret those values. PackageUtils answers questions
 * about install status from the metadata and the state, and Progress turns a count into a
 * percentage. Every helper except toString accepts a null package and returns false for it.
 */
package nl.solleria.jimbo.objects;

import java.util.List;

/**
 * The minimum object representation of a package.
 * 
 */
public interface Package {

	List<DataLink> getDataLinks();

	Meta getMeta();

	LocalizedString getName();

	String getId();

	void setInstalledMeta(Meta installedMeta);

	Meta getInstalledMeta();

	Package.State getState();

	void setState(Package.State state);

	public enum State {
		NOT_INSTALLED, // Not installed
		DOWNLOADING, // Currently downloading
		INSTALLING, // Currently installing
		INSTALLED, // Available for use
		UNINSTALLING, // Being uninstalled
		UPDATE_AVAILABLE // An update is available
	}

	public class Progress {

		public int progress;
		public int totalSize;

		public Progress(int progress, int totalSize) {
			this.progress = progress;
			this.totalSize = totalSize;
		}

		public double getPercentage() {
			// Multiplying by 100.0 forces floating-point division, so 50 of 200 gives 25.0. A
			// totalSize of 0 gives Infinity, or NaN when progress is also 0.
			return this.progress * 100.0 / this.totalSize;
		}

		@Override
		public String toString() {
			return "" + getPercentage();
		}
	}

	public class PackageUtils {

		public static boolean isNew(Package p) {
			return p != null && p.getMeta() != null && p.getMeta().isNew();
		}

		public static boolean hasUpdate(Package p) {
			// True when the installed metadata is older than the available metadata, as judged by
			// Meta.isOlderThan.
			return p != null && p.getInstalledMeta() != null && p.getMeta() != null
					&& p.getInstalledMeta().isOlderThan(p.getMeta());
		}

		public static boolean isInstalled(Package p) {
			// Based on installedMeta alone, not on the state field.
			return p != null && p.getInstalledMeta() != null;
		}

		public static boolean isInstalling(Package p) {
			return p != null && (p.getState() == Package.State.DOWNLOADING || p.getState() == Package.State.INSTALLING);
		}

		public static String toString(Package p) {
			return p.getClass().getName() + " [" + "id: '" + p.getId() + "', " + "name: '"
					+ p.getName().getLocalizedValue() + "', " + "installed: " + isInstalled(p) + ", state: "
					+ p.getState() + "]";
		}

	}
}

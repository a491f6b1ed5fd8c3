/*
 * Formats distances and byte sizes as short display strings; the list overload sums the DataLink
 * sizes before formatting them.
 */
package nl.solleria.jimbo.util;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

import nl.solleria.jimbo.objects.DataLink;

/**
 * Utility class to manage basic formatting.
 */
public class FormatUtils {

  public static final String formatDistance(double distanceAsMetersOrKm) {
    return formatDistance(distanceAsMetersOrKm, 1);
  }

  public static final String formatDistance(double distanceAsMetersOrKm, int decimals) {
    // Values above 1 are shown in km, the rest in m after multiplying by 1000. With decimals 1 the
    // pattern is "#.#", so 1.5 gives "1.5 km" and 0.25 gives "250 m".
    if (distanceAsMetersOrKm > 1) {
      return new DecimalFormat("#" + (decimals > 0 ? "." + new String(new char[decimals]).replace("\0", "#") : "")).format(distanceAsMetersOrKm) + " km";
    } else {
      return new DecimalFormat("#" + (decimals > 0 ? "." + new String(new char[decimals]).replace("\0", "#") : "")).format(distanceAsMetersOrKm * 1000) + " m";
    }
  }

  public static String humanReadableByteCount(long bytes, boolean si) {
    int unit = si ? 1000 : 1024;
    // Values below one unit print as plain bytes, for example "999 B".
    if (bytes < unit) return bytes + " B";
    // The exponent picks the unit prefix. For 1536 bytes in binary mode, exp is 1 and the prefix
    // is "Ki", giving 1536/1024, which prints as "1.5 KiB".
    int exp = (int) (Math.log(bytes) / Math.log(unit));
    String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
    return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(unit, exp), pre);
  }

  public static String humanReadableByteCount(List<DataLink> dataLinks, boolean si) {
    long size = 0L;
    if (dataLinks != null) {
      for (DataLink entry : dataLinks) {
        size += entry.getSize();
      }
    }
    return humanReadableByteCount(size, si);
  }
}

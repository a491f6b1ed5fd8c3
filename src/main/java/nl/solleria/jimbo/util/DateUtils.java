package nl.solleria.jimbo.util;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Helper to parse date strings in several formats
 */
public class DateUtils {

  public static String TAG = DateUtils.class.getSimpleName();
  public static String outputFormat = "yyyy-MM-dd' 'HH:mm:ss";
  /**
   * Order matters: the first format that parses wins. The quoted 'Z' is the UTC designator, so
   * such times are read in UTC, the others in the default time zone.
   */
  public static String[] dateFormats = {
          outputFormat,
          "yyyy-MM-dd'T'HH:mm:ss'Z'",
          "yyyy-MM-dd'T'HH:mm:ss",
          "yyyy-MM-dd'T'HH:mm.ss'Z'"};

  public static Date dateFromString(String value) {
    for (int i = 0; i < dateFormats.length; i++) {
      try {
        // A new SimpleDateFormat is created per call because instances are not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat(dateFormats[i]);
        if (dateFormats[i].endsWith("'Z'")) {
          format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return format.parse(value);
      } catch (ParseException p) {
        // Nothing, keep on searching
      }
    }
    Log.d(TAG, "Could not convert date '" + value + "' using our known formats.");
    // Returns null instead of throwing when no format matches.
    return null;
  }

  public static String dateToString(Date date) {
    return new SimpleDateFormat(outputFormat).format(date);
  }

}

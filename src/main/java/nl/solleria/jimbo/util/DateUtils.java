package nl.solleria.jimbo.util;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helper to parse date strings in several formats
 */
public class DateUtils {

  public static String TAG = DateUtils.class.getSimpleName();
  public static String outputFormat = "yyyy-MM-dd' 'HH:mm:ss";
  /**
   * Order matters: the first format that parses wins. The quoted 'Z' is a literal, so such times
   * are read in the default time zone, not UTC.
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
        return new SimpleDateFormat(dateFormats[i]).parse(value);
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

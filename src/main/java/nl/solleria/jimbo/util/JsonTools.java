package nl.solleria.jimbo.util;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import nl.solleria.jimbo.objects.JsonSerializable;

/**
 * Utility class to use Json convenience methods for converting Json strings.
 */
public class JsonTools {

  /**
   * Convert an instance to a Json String.
   *
   * @param instance The instance to convert
   * @return Json string representing the instance
   * @throws IOException Thrown if an I/O error occurs.
   */
  public static String toJsonString(JsonSerializable instance) throws IOException {
    StringWriter sw = new StringWriter();
    JsonWriter writer = new JsonWriter(sw);
    instance.toJson(writer);
    // Ensures all output written through the JsonWriter has reached sw before the string is read.
    writer.flush();
    return sw.toString();
  }

  /**
   * Create an object of class <T> from the Json string provided.
   *
   * @param clazz Class of the object that has to be created
   * @param string Json string to parse
   * @param <T> A JsonSerializable type
   * @return An object of type <T>
   * @throws IOException Thrown if an I/O error occurs.
   */
  public static <T extends JsonSerializable<T>> T fromJsonString(Class<T> clazz, String string) throws IOException,
      InstantiationException, IllegalAccessException {
    // Null or empty input yields null instead of a parse error.
    if (string == null || string.length() == 0) {
      return null;
    }

    StringReader sr = new StringReader(string);
    JsonReader reader = new JsonReader(sr);
    // clazz needs an accessible no-argument constructor. The result is whatever fromJson returns,
    // which need not be the new instance.
    return clazz.newInstance().fromJson(reader);
  }

}

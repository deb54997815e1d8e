/*
 * Reads that return null for org.json: optString alone gives an empty string for a missing value,
 * so isNull is checked first and null is returned instead.
 */
package app.core.support;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonUtils {

  private JsonUtils() {
  }

  /**
   * Null for a missing key or a JSON null, else the value as a string.
   */
  public static String optStringOrNull(JSONObject json, String key) {
    return json.isNull(key) ? null : json.optString(key);
  }

  /**
   * Null for an index out of range or a JSON null, else the value as a string.
   */
  public static String optStringAt(JSONArray array, int index) {
    return array.isNull(index) ? null : array.optString(index);
  }
}

/*
 * Builds cookie data for the session. Both add methods copy the given map and, when a device
 * identifier is stored, put it under the prefix followed by device, replacing any cookie of that
 * name. toCookieString joins a map into a Cookie header, and buildSetCookieHeader formats one
 * Set-Cookie value.
 */
package app.core.support;

import app.KeyValueStore;

import java.util.HashMap;
import java.util.Map;

/**
 * Adds the device identifier cookie (named with the configured prefix) to the session's cookies.
 */
public final class CookieUtils {

  private CookieUtils() {
  }

  private static String deviceCookieName(KeyValueStore store) {
    return CookieStorage.getCookieNamePrefix(store) + "device";
  }

  /**
   * A copy of the cookies, with the device identifier added when one is stored.
   */
  public static Map<String, String> addDeviceIdentifier(KeyValueStore store, Map<String, String> cookies) {
    // Copying leaves the caller's map untouched; the stored settings are read on every call, so a
    // changed prefix takes effect at once.
    Map<String, String> result = new HashMap<>(cookies);
    String deviceIdentifier = CookieStorage.getDeviceIdentifier(store);
    if (deviceIdentifier != null) {
      // For example, with prefix p- and identifier abc, p-device=abc is added.
      result.put(deviceCookieName(store), deviceIdentifier);
    }
    return result;
  }

  /**
   * Cookies as a Cookie request header: "a=1; b=2".
   */
  public static String toCookieString(Map<String, String> cookies) {
    // Entries follow the map's iteration order, which HashMap does not fix, and an empty map gives
    // an empty string.
    StringBuilder header = new StringBuilder();
    for (Map.Entry<String, String> cookie : cookies.entrySet()) {
      if (header.length() > 0) {
        header.append("; ");
      }
      header.append(cookie.getKey()).append('=').append(cookie.getValue());
    }
    return header.toString();
  }

  /**
   * A copy of the cookies (value and optional path each), with the device identifier added when one
   * is stored.
   */
  public static Map<String, String[]> addDeviceCookie(KeyValueStore store, Map<String, String[]> cookies) {
    Map<String, String[]> result = new HashMap<>(cookies);
    String deviceIdentifier = CookieStorage.getDeviceIdentifier(store);
    if (deviceIdentifier != null) {
      // A one-entry array, so buildSetCookieHeader adds no Path for the device cookie.
      result.put(deviceCookieName(store), new String[]{deviceIdentifier});
    }
    return result;
  }

  /**
   * "name=value", with "; Path=path" when the second entry is given.
   */
  public static String buildSetCookieHeader(String name, String[] valueAndPath) {
    // valueAndPath needs at least one entry, or index 0 throws; for example, {"abc", "/"} for name
    // n gives n=abc; Path=/.
    String header = name + "=" + valueAndPath[0];
    if (valueAndPath.length > 1 && valueAndPath[1] != null) {
      header += "; Path=" + valueAndPath[1];
    }
    return header;
  }
}

/*
 * Reads and writes three string settings under fixed keys in a KeyValueStore the caller supplies.
 * Only the cookie name prefix has a fallback; the other two return null when nothing is stored.
 */
package app.core.support;

import app.KeyValueStore;

/**
 * The cookie settings the page configures, kept in the session's KeyValueStore.
 */
public final class CookieStorage {
  private static final String COOKIE_NAME_PREFIX = "ralderel.cookieNamePrefix";
  private static final String DEVICE_IDENTIFIER = "ralderel.deviceIdentifier";
  private static final String DEVICE_UUID = "ralderel.deviceUuid";
  /**
   * Returned whenever no prefix is stored, so by default the device cookie's name is this prefix
   * followed by device.
   */
  private static final String DEFAULT_COOKIE_NAME_PREFIX = "x-ralderel-";

  private CookieStorage() {
  }

  public static String getCookieNamePrefix(KeyValueStore store) {
    String prefix = store.get(COOKIE_NAME_PREFIX);
    return prefix != null ? prefix : DEFAULT_COOKIE_NAME_PREFIX;
  }

  public static void setCookieNamePrefix(KeyValueStore store, String prefix) {
    // With SharedPreferencesStore, putString with a null value removes the key, so storing null
    // here brings the default back.
    store.put(COOKIE_NAME_PREFIX, prefix);
  }

  public static String getDeviceIdentifier(KeyValueStore store) {
    return store.get(DEVICE_IDENTIFIER);
  }

  public static void setDeviceIdentifier(KeyValueStore store, String deviceIdentifier) {
    store.put(DEVICE_IDENTIFIER, deviceIdentifier);
  }

  public static String getDeviceUuid(KeyValueStore store) {
    return store.get(DEVICE_UUID);
  }

  public static void setDeviceUuid(KeyValueStore store, String uuid) {
    store.put(DEVICE_UUID, uuid);
  }
}

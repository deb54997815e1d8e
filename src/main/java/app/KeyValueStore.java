package app;

/**
 * String keys map to String values; ApiConfig holds one as its auth provider.
 */
public interface KeyValueStore {

  /**
   * Retrieves a stored value for a given key.
   *
   * @param key the key
   * @return the stored value
   */
  String get(String key);

  /**
   * Stores a value for a given key.
   *
   * @param key the key
   * @param value the value to be stored
   */
  void put(String key, String value);
}

/*
 * Backs KeyValueStore with a private SharedPreferences file, whose get returns null for a missing
 * key.
 */
package app.core.support;

import android.content.Context;
import android.content.SharedPreferences;

import app.KeyValueStore;

/**
 * The default KeyValueStore: the SDK's own SharedPreferences file.
 */
public class SharedPreferencesStore implements KeyValueStore {
  private final SharedPreferences preferences;

  public SharedPreferencesStore(Context context) {
    this.preferences = context.getSharedPreferences("ralderel_sdk", Context.MODE_PRIVATE);
  }

  @Override
  public String get(String key) {
    return preferences.getString(key, null);
  }

  @Override
  public void put(String key, String value) {
    // apply writes to disk asynchronously, but later get calls already see the new value in
    // memory.
    preferences.edit().putString(key, value).apply();
  }
}

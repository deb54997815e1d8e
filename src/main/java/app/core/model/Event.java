/*
 * Carries a web-side event as module, name and optional data, and converts it to and from a
 * JSONObject.
 */
package app.core.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class Event<T> {
  @NonNull
  public final String module;
  @NonNull
  public final String name;
  @Nullable
  public final T data;

  public Event(@NonNull String module, @NonNull String name, @Nullable T data) {
    this.module = module;
    this.name = name;
    this.data = data;
  }

  public static <T> Event<T> fromJson(JSONObject jsonObject) throws JSONException {
    String module = jsonObject.getString("module");
    String name = jsonObject.getString("name");
    // The cast is unchecked, so data holds whatever org.json parsed, and a mismatched T fails only
    // where the data is used.
    T data = jsonObject.isNull("data") ? null : (T) jsonObject.get("data");

    return new Event<>(module, name, data);
  }

  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    try {
      json.put("module", module);
      json.put("name", name);
      // With org.json, putting a null value removes the key, so toJson leaves out "data" when data
      // is null.
      json.put("data", data);
    } catch (JSONException e) {
      // The checked JSONException is rethrown as an unchecked exception, so toJson declares no
      // throws clause.
      throw new IllegalArgumentException("No valid event!?!", e);
    }
    return json;
  }
}

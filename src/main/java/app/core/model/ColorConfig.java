/*
 * Holds a colour as one packed ARGB int. fromJson builds it with Color.argb and defaults alpha to
 * an opaque 255. toJson splits it back into its four channels, so JSON sent without alpha comes
 * back with alpha 255.
 */
package app.core.model;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A colour as the page sends it: red, green, blue and an optional alpha, each 0 to 255.
 */
public class ColorConfig {
  private final int color;

  private ColorConfig(int color) {
    this.color = color;
  }

  /**
   * Wraps an already packed colour int, such as one from Color.argb.
   */
  public static ColorConfig from(int color) {
    return new ColorConfig(color);
  }

  public static ColorConfig fromJson(JSONObject json) throws JSONException {
    // red, green and blue are required, and getInt throws JSONException when one is missing.
    return new ColorConfig(Color.argb(json.optInt("alpha", 255), json.getInt("red"), json.getInt("green"), json.getInt("blue")));
  }

  public int getColor() {
    return color;
  }

  public JSONObject toJson() {
    try {
      return new JSONObject().put("red", Color.red(color)).put("green", Color.green(color))
          .put("blue", Color.blue(color)).put("alpha", Color.alpha(color));
    } catch (JSONException e) {
      throw new IllegalArgumentException("No valid color!?!", e);
    }
  }
}

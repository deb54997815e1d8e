/*
 * Holds a marker region parsed from JSON, with its position and size divided by a scale factor,
 * together with a marker id, a color and a point flag that the getters expose.
 */
package app.core.model;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("DefaultFileTemplate")
public class Region {
  private final boolean point;
  private final int x;
  private final int y;
  private final int width;
  private final int height;
  private final String markerId;
  private final ColorConfig color;

  private Region(
      boolean point,
      int x,
      int y,
      int width,
      int height,
      String markerId,
      ColorConfig color) {
    this.point = point;
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    this.markerId = markerId;
    this.color = color;
  }

  /**
   * All seven keys are required, and a missing one throws JSONException. Each value is divided as
   * a float and then truncated toward zero: with scaleFactor 2.0, posX 15 becomes 7 and width 5
   * becomes 2. A scaleFactor of 0 turns positive values into Integer.MAX_VALUE and zero values
   * into 0.
   */
  public static Region fromJson(JSONObject json, float scaleFactor) throws JSONException {
    final boolean point = json.getBoolean("isPoint");
    int x = json.getInt("posX");
    int y = json.getInt("posY");
    int width = json.getInt("width");
    int height = json.getInt("height");

    final String markerId = json.getString("markerId");
    final ColorConfig color = ColorConfig.fromJson(json.getJSONObject("color"));

    return new Region(point, ((int) (x / scaleFactor)),
        ((int) (y / scaleFactor)),
        ((int) (width / scaleFactor)),
        ((int) (height / scaleFactor)),
        markerId,
        color);
  }

  public ColorConfig getColor() {
    return color;
  }

  public int getHeight() {
    return height;
  }

  public int getX() {
    return x;
  }

  public int getY() {
    return y;
  }

  public int getWidth() {
    return width;
  }

  public boolean isPoint() {
    return point;
  }
}

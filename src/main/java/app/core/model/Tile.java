/*
 * A value object for one captured tile; toJson writes every field under its own name, including s
 * as given.
 */
package app.core.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One piece of a captured screen: a base64 JPEG placed at x, y with its size and hash.
 */
public class Tile {
  private final String id;
  private final String data;
  private final int x;
  private final int y;
  private final int width;
  private final int height;
  private final String hash;
  private final int s;

  public Tile(String id, String data, int x, int y, int width, int height, String hash, int s) {
    this.id = id;
    this.data = data;
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    this.hash = hash;
    this.s = s;
  }

  /**
   * A null id, data or hash drops that key, since put with null removes the mapping; the int
   * fields are always written.
   */
  public JSONObject toJson() {
    try {
      return new JSONObject().put("id", id).put("data", data).put("x", x).put("y", y)
          .put("width", width).put("height", height).put("hash", hash).put("s", s);
    } catch (JSONException e) {
      throw new IllegalArgumentException("No valid tile!?!", e);
    }
  }
}

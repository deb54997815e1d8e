/*
 * Serialises a touch as its type name and integer coordinates; for example, TOUCH_START at 10, 20
 * gives type TOUCH_START, x 10, y 20.
 */
package app.core.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A touch on the captured screen, in capture coordinates.
 */
public class TouchEvent {
  private final TouchEventType type;
  private final int x;
  private final int y;

  public TouchEvent(TouchEventType type, int x, int y) {
    this.type = type;
    this.x = x;
    this.y = y;
  }

  public JSONObject toJson() {
    try {
      // A null type throws NullPointerException at name(), which this catch does not handle.
      return new JSONObject().put("type", type.name()).put("x", x).put("y", y);
    } catch (JSONException e) {
      throw new IllegalArgumentException("No valid touch event!?!", e);
    }
  }
}

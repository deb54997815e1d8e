/*
 * The start and end of a touch, sent by enum name in TouchEvent's JSON.
 */
package app.core.model;

public enum TouchEventType {
  TOUCH_START,
  TOUCH_END
}

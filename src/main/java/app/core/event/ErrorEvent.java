/*
 * An error event: the type extra is the ErrorCode's enum name, and the message extra is passed
 * through as given.
 */
package app.core.event;

import app.ErrorCode;

/**
 * Broadcast as "com.ralderel.event.Error".
 */
public class ErrorEvent extends BusEvent {
  public ErrorEvent(ErrorCode type, String message) {
    super("com.ralderel.event.Error");
    intent.putExtra("type", type.name());
    intent.putExtra("message", message);
  }
}

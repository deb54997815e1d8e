/*
 * Turns a Labeled person into an event whose extras carry its value as id and its label as
 * displayName.
 */
package app.core.event;

import app.common.Labeled;

/**
 * Broadcast as "com.ralderel.event.PersonChanged".
 */
public class AppStateEvent extends BusEvent {
  public AppStateEvent(Labeled person) {
    super("com.ralderel.event.PersonChanged");
    intent.putExtra("id", person.value);
    intent.putExtra("displayName", person.label);
  }
}

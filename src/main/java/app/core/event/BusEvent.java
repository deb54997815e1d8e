/*
 * Holds the single Intent that each event builds in its constructor; subclasses add extras to it,
 * and EventBus broadcasts it unchanged.
 */
package app.core.event;

import android.content.Intent;

/**
 * An event that the EventBus sends as a local broadcast: the action and extras that the receivers
 * read are fixed by each subclass.
 */
public abstract class BusEvent {
  protected final Intent intent;

  protected BusEvent(String action) {
    this.intent = new Intent(action);
  }
}

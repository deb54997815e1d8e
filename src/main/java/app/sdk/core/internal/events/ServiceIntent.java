/*
 * A bus event whose intent carries the given flag as the boolean extra active.
 */
package app.sdk.core.internal.events;

import app.core.event.BusEvent;

/**
 * Broadcast as "com.ralderel.event.CallActiveChanged".
 */
public class ServiceIntent extends BusEvent {
  public ServiceIntent(boolean active) {
    super("com.ralderel.event.CallActiveChanged");
    intent.putExtra("active", active);
  }
}

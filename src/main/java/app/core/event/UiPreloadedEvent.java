/*
 * An event without extras; only its action tells receivers that the UI was preloaded.
 */
package app.core.event;

/**
 * Broadcast as "com.ralderel.event.UIPreloaded".
 */
public class UiPreloadedEvent extends BusEvent {
  public UiPreloadedEvent() {
    super("com.ralderel.event.UIPreloaded");
  }
}

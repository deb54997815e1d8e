/*
 * An event without extras; receivers learn from its action alone that the UI is ready.
 */
package app.core.event;

/**
 * Broadcast as "com.ralderel.event.UIReady".
 */
public class UiReadyEvent extends BusEvent {
  public UiReadyEvent() {
    super("com.ralderel.event.UIReady");
  }
}

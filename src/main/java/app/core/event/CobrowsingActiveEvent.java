/*
 * An event telling receivers whether co-browsing is active, through one boolean extra named
 * active.
 */
package app.core.event;

/**
 * Broadcast as "com.ralderel.event.mobileCoBrowsingChanged".
 */
public class CobrowsingActiveEvent extends BusEvent {
  public CobrowsingActiveEvent(boolean active) {
    super("com.ralderel.event.mobileCoBrowsingChanged");
    intent.putExtra("active", active);
  }
}

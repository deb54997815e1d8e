/*
 * A bus event whose intent carries the given flag as the boolean extra isInitialized.
 */
package sdk.mobile.app.core.bus;

import app.core.event.BusEvent;

/**
 * Broadcast as "com.ralderel.event.ApiIsInitialized".
 */
public class ApiReadyEvent extends BusEvent {
  public ApiReadyEvent(boolean isInitialized) {
    super("com.ralderel.event.ApiIsInitialized");
    intent.putExtra("isInitialized", isInitialized);
  }
}

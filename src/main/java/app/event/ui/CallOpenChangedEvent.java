/*
 * A bus event whose intent carries the given flag as the boolean extra open.
 */
package app.event.ui;

import app.core.event.BusEvent;

/**
 * Broadcast as "com.ralderel.event.ui.CallUiOpenChanged".
 */
public class CallOpenChangedEvent extends BusEvent {
  public CallOpenChangedEvent(boolean open) {
    super("com.ralderel.event.ui.CallUiOpenChanged");
    intent.putExtra("open", open);
  }
}

/*
 * A bus event whose intent carries the reason's name() and the conversation id as string extras.
 */
package app.event.ui;

import app.core.event.BusEvent;
import app.event.CobrowsingStartEvent;

/**
 * Broadcast as "com.ralderel.event.ui.UiHideRequest".
 */
public class UiHideRequestEvent extends BusEvent {
  public UiHideRequestEvent(CobrowsingStartEvent reason, String conversationId) {
    super("com.ralderel.event.ui.UiHideRequest");
    // The reason must be non-null, because name() is called on it.
    intent.putExtra("reason", reason.name());
    intent.putExtra("conversationId", conversationId);
  }
}

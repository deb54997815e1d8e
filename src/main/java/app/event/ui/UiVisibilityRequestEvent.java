/*
 * A bus event whose intent carries the reason's name() and the account id as the string extras
 * reason and accountId.
 */
package app.event.ui;

import app.core.event.BusEvent;
import app.event.NotificationReason;

/**
 * Broadcast as "com.ralderel.event.ui.UiVisibilityRequest".
 */
public class UiVisibilityRequestEvent extends BusEvent {
  public UiVisibilityRequestEvent(NotificationReason reason, String accountId) {
    super("com.ralderel.event.ui.UiVisibilityRequest");
    // The reason must be non-null, because name() is called on it.
    intent.putExtra("reason", reason.name());
    intent.putExtra("accountId", accountId);
  }
}

/*
 * A bus event reporting a conversation change, with the given id passed unchanged as the
 * conversationId extra of its intent.
 */
package app.event.ui;

import app.core.event.BusEvent;

/**
 * Broadcast as "com.ralderel.event.ui.OpenConversationChanged".
 */
public class OpenConversationChangedEvent extends BusEvent {
  public OpenConversationChangedEvent(String conversationId) {
    super("com.ralderel.event.ui.OpenConversationChanged");
    intent.putExtra("conversationId", conversationId);
  }
}

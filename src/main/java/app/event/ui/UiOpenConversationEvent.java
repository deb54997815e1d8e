/*
 * An internal bus event carrying a conversation id as the conversationId intent extra, under an
 * action in the internal event namespace.
 */
package app.event.ui;

import app.core.event.BusEvent;

/**
 * Broadcast as "com.ralderel.internal.event.uiOpenConversation".
 */
public class UiOpenConversationEvent extends BusEvent {
  public UiOpenConversationEvent(String conversationId) {
    super("com.ralderel.internal.event.uiOpenConversation");
    intent.putExtra("conversationId", conversationId);
  }
}

/*
 * Sends the unread message count as an int extra named count.
 */
package app.core.event;

/**
 * Broadcast as "com.ralderel.event.UnreadMessagesCountChanged".
 */
public class UnreadCountEvent extends BusEvent {
  public UnreadCountEvent(int count) {
    super("com.ralderel.event.UnreadMessagesCountChanged");
    intent.putExtra("count", count);
  }
}

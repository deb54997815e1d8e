/*
 * Carries a notification's title, body, tag and isPlayAudioOnly flag as extras; the tag is sent as
 * its enum name, so receivers compare strings.
 */
package app.core.event;

import app.NotificationTag;

/**
 * Broadcast as "com.ralderel.event.NotificationEvent".
 */
public class NotificationEvent extends BusEvent {
  public NotificationEvent(String title, String body, NotificationTag tag, boolean isPlayAudioOnly) {
    super("com.ralderel.event.NotificationEvent");
    intent.putExtra("title", title);
    intent.putExtra("body", body);
    intent.putExtra("tag", tag.name());
    intent.putExtra("isPlayAudioOnly", isPlayAudioOnly);
  }
}

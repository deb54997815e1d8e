/*
 * Notification kinds; the event receiver maps a missing or unmatched tag to UNKNOWN.
 */
package app;

public enum NotificationTag {
  QUEUE,
  MESSAGE,
  CALL,
  UNKNOWN
}

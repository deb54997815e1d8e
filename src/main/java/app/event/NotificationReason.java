/*
 * Reasons that come with a request to show the UI.
 */
package app.event;

public enum NotificationReason {
  NEW_MESSAGES,
  INCOMING_CALL,
  OTHER
}

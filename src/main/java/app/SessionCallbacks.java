package app;

/**
 * Held by ApiConfig and returned by getCallbacks. onSessionEvent passes each event's sequence
 * number as a long.
 */
public interface SessionCallbacks {

  /**
   * This callback is invoked when a session starts.
   */
  void onSessionStart();

  /**
   * This callback is executed whenever a tracking event occurred.
   *
   * @param category the event category
   * @param action the event action
   * @param label the event label
   * @param value the event value
   * @param sequenceNumber the sequence number of the event
   * @param visitorId the current visitor ID
   */
  void onSessionEvent(String category, String action, String label, String value, long sequenceNumber, String visitorId);

  /**
   * This callback is invoked when a session ends.
   */
  void onSessionEnd();

}

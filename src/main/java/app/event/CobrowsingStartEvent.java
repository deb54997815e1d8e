/*
 * Reasons for a UI hide request. OTHER is the fallback for names that are not recognized.
 */
package app.event;

public enum CobrowsingStartEvent {
  MOBILE_COBROWSING_STARTING,
  OTHER

}

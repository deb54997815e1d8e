/*
 * Reports an ApiState transition; both states are sent as enum names, under separate keys, so
 * receivers see which change happened.
 */
package app.core.event;

import app.core.model.ApiState;

/**
 * Broadcast as "com.ralderel.internal.event.RalderelApiStateChange".
 */
public class StateChangeEvent extends BusEvent {
  public StateChangeEvent(ApiState oldState, ApiState newState) {
    super("com.ralderel.internal.event.RalderelApiStateChange");
    intent.putExtra("oldState", oldState.name());
    intent.putExtra("newState", newState.name());
  }
}

/*
 * A single-method interface, so a lambda can receive each ActivityState change.
 */
package app.core.support;

import app.core.model.ActivityState;

public interface VisibilityStateListener {

  /**
   * Called when the application moves between foreground and background.
   */
  void onStateChanged(ActivityState state);
}

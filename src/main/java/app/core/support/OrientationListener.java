/*
 * The callback OrientationTracker invokes with the new orientation, only on an actual change.
 */
package app.core.support;

import app.core.model.Orientation;

public interface OrientationListener {

  void onOrientationChanged(Orientation orientation);
}

/*
 * A singleton built lazily from the current configuration of the core API's application.
 * updateOrientation takes Configuration orientation values and notifies listeners only when the
 * mapped Orientation differs. destroy drops the instance, so the next getInstance reads the
 * configuration afresh.
 */
package app.core.support;

import android.content.res.Configuration;

import app.RalderelCoreApi;
import app.core.model.Orientation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the device orientation, starting from the application's configuration, and tells the
 * listeners when it changes.
 */
public final class OrientationTracker {

  private static OrientationTracker instance;

  /**
   * Copy-on-write, so listeners may be added or removed during a notification.
   */
  private final List<OrientationListener> listeners = new CopyOnWriteArrayList<>();
  private Orientation orientation;

  private OrientationTracker(int configOrientation) {
    orientation = toOrientation(configOrientation);
  }

  public static synchronized OrientationTracker getInstance() {
    if (instance == null) {
      instance = new OrientationTracker(
          RalderelCoreApi.getInstance().getApplication().getResources().getConfiguration().orientation);
    }
    return instance;
  }

  public static synchronized void destroy() {
    instance = null;
  }

  private static Orientation toOrientation(int configOrientation) {
    // Every value that is not landscape, ORIENTATION_UNDEFINED included, counts as PORTRAIT; for
    // example, an undefined value after landscape notifies PORTRAIT.
    return configOrientation == Configuration.ORIENTATION_LANDSCAPE ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
  }

  /**
   * Takes a Configuration orientation; listeners hear only of a change.
   */
  public void updateOrientation(int configOrientation) {
    Orientation newOrientation = toOrientation(configOrientation);
    if (newOrientation == orientation) {
      return;
    }
    orientation = newOrientation;
    for (OrientationListener listener : listeners) {
      listener.onOrientationChanged(newOrientation);
    }
  }

  public Orientation getOrientation() {
    return orientation;
  }

  public void addOrientationListener(OrientationListener listener) {
    listeners.add(listener);
  }

  public void removeOrientationListener(OrientationListener listener) {
    listeners.remove(listener);
  }
}

/*
 * The callback ActivityTracker invokes each time its current activity changes, including a change
 * to null.
 */
package app.core.support;

import android.app.Activity;

public interface ActivityListener {

  /**
   * Called with the activity that became current, or null when there is none.
   */
  void onActivityChanged(Activity activity);
}

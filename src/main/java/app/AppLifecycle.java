/*
 * Static hooks tie the Android application lifecycle to the core API: initialize attaches the
 * Application and starts activity tracking, configuration changes feed the orientation tracker,
 * and terminate stops tracking and then tears down the trackers and the API singleton.
 */
package app;

import android.app.Application;
import android.content.res.Configuration;
import android.os.Build;

import app.core.support.ActivityTracker;
import app.core.support.OrientationTracker;
import com.ralderel.coresdk.internal.notification.RalderelNotificationService;

public abstract class AppLifecycle {

  /**
   * Shuts down the trackers and the core API instance.
   */
  private static void shutdownComponents() {
    OrientationTracker.destroy();
    ActivityTracker.destroy();
    RalderelCoreApi.destroyInstance();
  }

  public static void initialize(Application app, RalderelCoreApi api) {
    api.attachApplication(app);
    // start activity tracking
    ActivityTracker.getInstance();

    // notification channels exist from API 26 on
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      RalderelNotificationService.createNotificationChannels(app.getApplicationContext());
    }
  }

  public static void onConfigChanged(Configuration newConfig) {
    OrientationTracker.getInstance().updateOrientation(newConfig.orientation);
  }

  public static void terminate() {
    // Terminates the tracker through its current instance before shutdownComponents destroys the
    // trackers and the API instance.
    ActivityTracker.getInstance().terminate();
    shutdownComponents();
  }


}

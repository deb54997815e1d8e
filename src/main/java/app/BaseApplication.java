/*
 * Application base class that forwards configuration changes and termination to AppLifecycle,
 * calling super first on a change and last on termination.
 */
package app;

import android.app.Application;
import android.content.res.Configuration;

public abstract class BaseApplication extends Application {

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    AppLifecycle.onConfigChanged(newConfig);
  }

  @Override
  public void onTerminate() {
    AppLifecycle.terminate();
    super.onTerminate();
  }

}

/*
 * Contract for the UI page's state that the host queries: resolve for back navigation, resume and
 * pause paired with isResumed, and the page and REST paths.
 */
package app.core.host;

import android.net.Uri;

import androidx.core.util.Pair;

/**
 * The UI's page and state: its path and REST base path, back navigation, and whether it is shown.
 */
public interface UiStateController {

  /**
   * The action to take on back for the page at requestedUri, with the URI to load for NAVIGATE_TO.
   */
  Pair<NavigationAction, Uri> resolve(Uri requestedUri);

  boolean isResumed();

  void resume();

  void pause();

  /**
   * The UI page's path below the context path.
   */
  String getSourceName();

  String getRestBasePath();

  /**
   * True until the UI is shown for the first time.
   */
  boolean isNeverShown();
}

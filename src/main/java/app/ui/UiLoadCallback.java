/*
 * Single-method hook that takes a success callback. UiModule implements it to preload the UI.
 */
package app.ui;

import app.VoidCallback;

public interface UiLoadCallback {

  void onResult(VoidCallback onSuccess);

}

/*
 * A process-wide singleton that forwards each launch to ResultFragment. ResultFragment adds a
 * fragment without a view to the current activity, then calls the listener with that activity, the
 * request code, the result code and the data.
 */
package com.ralderel.coresdk.internal.ui.utils;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity for a result from the current activity and hands the result to a listener.
 */
public final class ActivityResultHelper {
  private static final ActivityResultHelper INSTANCE = new ActivityResultHelper();

  private ActivityResultHelper() {
  }

  public static ActivityResultHelper getInstance() {
    return INSTANCE;
  }

  public void launch(Intent intent, int requestCode, ResultListener listener) {
    ResultFragment.startActivity(intent, requestCode, listener);
  }

  public interface ResultListener {
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
  }
}

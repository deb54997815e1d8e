/*
 * A process-wide singleton that forwards each request to ResultFragment, which asks for the
 * permissions from the current activity and passes the answer to the listener unchanged.
 */
package com.ralderel.coresdk.internal.ui.utils;

/**
 * Requests permissions from the current activity and hands the answer to a listener.
 */
public final class PermissionRequester {
  private static final PermissionRequester INSTANCE = new PermissionRequester();

  private PermissionRequester() {
  }

  public static PermissionRequester getInstance() {
    return INSTANCE;
  }

  public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
    ResultFragment.requestPermissions(permissions, requestCode, listener);
  }

  public interface PermissionListener {
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
  }
}

/*
 * The two static entry points fill a new fragment with either an intent or a permission list, plus
 * a request code and a listener. They then add it once an activity is available. onCreate starts
 * the request. The matching result callback removes the fragment and then calls the listener, so
 * each fragment serves exactly one request.
 */
package com.ralderel.coresdk.internal.ui.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import app.core.support.ActivityTracker;

/**
 * A fragment without a view, added to the current activity to start an activity or a permission
 * request and to receive its answer; it removes itself once answered.
 */
public class ResultFragment extends Fragment {
  /**
   * All instances share this one tag.
   */
  private static final String TAG = ResultFragment.class.getName();

  /**
   * Exactly one of intent and permissions is set; onCreate picks the request by which one is
   * non-null, checking intent first.
   */
  private Intent intent;
  private String[] permissions;
  private int requestCode;
  private ActivityResultHelper.ResultListener resultListener;
  private PermissionRequester.PermissionListener permissionListener;

  static void startActivity(Intent intent, int requestCode, ActivityResultHelper.ResultListener listener) {
    ResultFragment fragment = new ResultFragment();
    fragment.intent = intent;
    fragment.requestCode = requestCode;
    fragment.resultListener = listener;
    add(fragment);
  }

  static void requestPermissions(String[] permissions, int requestCode, PermissionRequester.PermissionListener listener) {
    ResultFragment fragment = new ResultFragment();
    fragment.permissions = permissions;
    fragment.requestCode = requestCode;
    fragment.permissionListener = listener;
    add(fragment);
  }

  private static void add(ResultFragment fragment) {
    ActivityTracker.getInstance().runWhenActivityAvailable(activity ->
        activity.getFragmentManager().beginTransaction().add(fragment, TAG).commitAllowingStateLoss());
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (intent != null) {
      startActivityForResult(intent, requestCode);
    } else if (permissions != null) {
      // This calls the framework's requestPermissions, not the static method of the same name,
      // because the argument lists differ.
      requestPermissions(permissions, requestCode);
    } else {
      // recreated by the system without its request: nothing waits for it
      remove();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The activity is read before the removal is committed, then handed to the listener.
    Activity activity = getActivity();
    remove();
    resultListener.onActivityResult(activity, requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    remove();
    permissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  private void remove() {
    getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
  }
}

/*
 * Robolectric shadow that takes over onBackPressed for every Activity and forwards it to the
 * framework's own implementation. It reaches that implementation through a reflector interface
 * instead of calling the method on the activity.
 */
package com.ralderel.mobile.unbluagent;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's activity finishes on back; Android's first pops the fragment back stack, which the
 * app's screens rely on. Registered in robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowBackActivity extends ShadowActivity {
  /**
   * Robolectric injects the activity this shadow stands for.
   */
  @RealObject
  private Activity activity;

  @Implementation
  @Override
  protected void onBackPressed() {
    // @Direct runs the framework's own method and bypasses this shadow; calling
    // activity.onBackPressed() here would re-enter the shadow and recurse without end.
    reflector(ActivityReflector.class, activity).onBackPressed();
  }

  @ForType(Activity.class)
  interface ActivityReflector {
    @Direct
    void onBackPressed();
  }
}

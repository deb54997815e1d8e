/*
 * Display helpers: getDeviceSize reads the system resources and needs no Context, while dpToPx
 * scales by the given context's density.
 */
package app.core.support;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public final class ScreenUtils {

  private ScreenUtils() {
  }

  /**
   * The display's size in pixels.
   */
  public static Size getDeviceSize() {
    DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
    return new Size(metrics.widthPixels, metrics.heightPixels);
  }

  public static float dpToPx(float dp, Context context) {
    // For example, 10 dp at a density of 2.0 gives 20 px.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
  }
}

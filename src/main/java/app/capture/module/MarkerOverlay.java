/*
 * Shows short animated highlight markers on top of whichever activity is in the foreground. It
 * follows that activity through ActivityTracker. showMarker builds a blurred MarkerView inside a
 * RelativeLayout, places the layout in its own non-touchable panel window over the activity, plays
 * a four-step pulse lasting two seconds and then removes the window. The tracked activity is
 * guarded by the instance lock, which showMarker, detach, onActivityChanged and the removal
 * callback all share. detach must be called to stop listening for activity changes.
 */
package app.capture.module;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import app.R;
import app.core.model.ColorConfig;
import app.core.model.Region;
import app.core.support.ActivityListener;
import app.core.support.ActivityTracker;

public class MarkerOverlay implements ActivityListener {
    /**
     * The current foreground activity, or null after detach or when the tracker has none. Markers
     * are only shown while it is non-null.
     */
    private Activity activity;

    MarkerOverlay() {
        ActivityTracker tracker = ActivityTracker.getInstance();
        // Seeds the activity at construction so a marker can appear before the first change
        // notification.
        activity = tracker.getCurrentActivity();
        tracker.addActivityListener(this);
    }

    synchronized void detach() {
        ActivityTracker.getInstance().removeActivityListener(this);
        activity = null;
    }

    @Override
    public synchronized void onActivityChanged(Activity newActivity) {
        activity = newActivity;
    }

    synchronized void showMarker(Region region) {
        // With no activity there is no window manager to add the marker to, so the request is
        // silently dropped.
        if (activity == null) {
            return;
        }

        // we need a RelativeLayout for placing the marker into to properly position it
        RelativeLayout container = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.marker_overlay_container, null);
        // disable focus and touch events on the window since we only display the marker but do not interact with it
        int windowFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        // A full-size panel window over the activity, translucent so that only the marker pixels
        // are visible.
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                windowFlags,
                PixelFormat.TRANSLUCENT);
        // From Android P on, layout also extends into short-edge display cutouts, so the margins
        // below count from the physical screen edge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            windowParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        // build the actual marker view
        MarkerView marker = new MarkerView(container.getContext(),
                region.isPoint(),
                region.getWidth(),
                region.getHeight(),
                region.getColor());

        int x = region.getX();
        int y = region.getY();
        // A point region is centred on its coordinates. With x = 100, a width of 20 and an 8dp
        // blur of 24px at density 3, markerWidth is 44 and the left margin becomes 100 - 22 = 78.
        // Rectangular regions keep x and y as their top-left corner.
        if (region.isPoint()) {
            // center the marker around the specified coordinates, if it is a point
            x -= marker.getMarkerWidth() / 2;
            y -= marker.getMarkerHeight() / 2;
        }

        // add the marker view to the container and position it
        container.addView(marker);
        // The cast holds because RelativeLayout gives the newly added child its own LayoutParams.
        // Size and margins are set before the window is added, so the first layout pass already
        // uses them.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) marker.getLayoutParams();
        layoutParams.width = marker.getMarkerWidth();
        layoutParams.height = marker.getMarkerHeight();
        layoutParams.setMargins(x, y, 0, 0);

        activity.getWindowManager().addView(container, windowParams);

        // The marker starts invisible and slightly shrunk, so the first animator grows it and
        // fades it in from there.
        marker.setScaleX(0.8f);
        marker.setScaleY(0.8f);
        marker.setAlpha(0f);

        // entry animation, making it quickly fade in and out
        ObjectAnimator fadeIn = ObjectAnimator.ofPropertyValuesHolder(marker,
                PropertyValuesHolder.ofFloat("scaleX", 1.2f),
                PropertyValuesHolder.ofFloat("scaleY", 1.2f),
                PropertyValuesHolder.ofFloat("alpha", 0.6f)).setDuration(500);
        ObjectAnimator fadeOut = ObjectAnimator.ofPropertyValuesHolder(marker,
                PropertyValuesHolder.ofFloat("scaleX", 1.0f),
                PropertyValuesHolder.ofFloat("scaleY", 1.0f),
                PropertyValuesHolder.ofFloat("alpha", 0.5f)).setDuration(500);
        ObjectAnimator secondFadeIn = ObjectAnimator.ofPropertyValuesHolder(marker,
                PropertyValuesHolder.ofFloat("scaleX", 1.2f),
                PropertyValuesHolder.ofFloat("scaleY", 1.2f),
                PropertyValuesHolder.ofFloat("alpha", 0.6f)).setDuration(500);
        ObjectAnimator finalFadeOut = ObjectAnimator.ofPropertyValuesHolder(marker,
                PropertyValuesHolder.ofFloat("scaleX", 1.0f),
                PropertyValuesHolder.ofFloat("scaleY", 1.0f),
                PropertyValuesHolder.ofFloat("alpha", 0.0f)).setDuration(500);


        // Each of the four steps lasts 500ms, so the marker stays on screen for about two seconds.
        // It pulses to 1.2x at 60% opacity, settles, pulses again and then fades fully out.
        AnimatorSet set = new AnimatorSet();
        // when the animation has finished, we remove the window again, so there is no longer a window eating up the screen
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Removal goes through the activity tracked when the animation ends and is skipped
                // if detach has already cleared it.
                synchronized (MarkerOverlay.this) {
                    if (activity != null) {
                        activity.getWindowManager().removeView(container);
                    }
                }
            }
        });
        set.playSequentially(fadeIn, fadeOut, secondFadeIn, finalFadeOut);
        set.start();
    }

    /**
     * Draws a filled, blurred rounded rectangle or ellipse. Its size includes room for the blur so
     * the soft edge is not cut off.
     */
    private static class MarkerView extends View {
        // size of the marker including the blur radius
        private final int markerWidth;
        private final int markerHeight;
        private final int blurRadius;
        private final boolean circular;
        private final RectF bounds;
        private final Paint paint;

        public MarkerView(Context context, boolean circular, int width, int height, ColorConfig color) {
            super(context);
            this.circular = circular;
            // BlurMaskFilter is not drawn by hardware-accelerated canvases, so the view renders in
            // a software layer.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            // we need to account for the blur radius in the actual "wrapping" view to not clip the marker
            this.blurRadius = (int) dpToPx(context.getResources().getDisplayMetrics());
            markerWidth = width + blurRadius;
            markerHeight = height + blurRadius;

            paint = new Paint();
            paint.setColor(color.getColor());
            paint.setStyle(Paint.Style.FILL);
            // The blur radius is half the padding, which matches the half-padding inset of the
            // bounds on each side.
            paint.setMaskFilter(new BlurMaskFilter(blurRadius / 2f, BlurMaskFilter.Blur.NORMAL));
            // inset the actual marker by half the blur radius on each side
            bounds = new RectF(blurRadius / 2f, blurRadius / 2f, markerWidth - blurRadius / 2f, markerHeight - blurRadius / 2f);
        }

        private static float dpToPx(DisplayMetrics metrics) {
            // use a blur radius of 8dp independent from display density
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, metrics);
        }

        public int getMarkerHeight() {
            return markerHeight;
        }

        public int getMarkerWidth() {
            return markerWidth;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // For points the corner radii are half the marker size, which turns the rectangle into
            // an ellipse; other regions get corners rounded by the blur radius.
            canvas.drawRoundRect(bounds, circular ? markerWidth / 2f : blurRadius, circular ? markerHeight / 2f : blurRadius, paint);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Asks for exactly the marker size, limited by whatever the parent's measure spec
            // allows.
            setMeasuredDimension(
                    View.resolveSizeAndState(markerWidth, widthMeasureSpec, 1),
                    View.resolveSizeAndState(markerHeight, heightMeasureSpec, 1));
        }
    }
}

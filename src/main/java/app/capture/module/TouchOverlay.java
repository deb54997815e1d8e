/*
 * Reports screen touches to a CaptureOverlay by keeping a 1x1 panel window on the current
 * activity, with this object as the window's touch listener. register subscribes to
 * ActivityTracker and attaches the window to the current activity. onActivityChanged moves the
 * window when the activity changes, and unregister unsubscribes and drops the view and the
 * activity. touchView and activity are guarded by this object's monitor, including inside the
 * delayed attach callback.
 */
package app.capture.module;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import app.core.model.TouchEvent;
import app.core.model.TouchEventType;
import app.core.support.ActivityListener;
import app.core.support.ActivityTracker;
import app.core.support.Logger;

public class TouchOverlay implements View.OnTouchListener, ActivityListener {

    private static final String TAG = TouchOverlay.class.getSimpleName();

    /**
     * For receiving screen touch coordinates
     */
    private LinearLayout touchView;

    private CaptureOverlay touchHandler;

    private Activity activity;

    TouchOverlay(CaptureOverlay touchHandler) {
        this.touchHandler = touchHandler;
    }

    @SuppressLint("ClickableViewAccessibility")
    private synchronized void attachTouchView() {
        // Nothing is scheduled when there is no activity or a view already exists, so repeated
        // calls don't queue a second window.
        if (activity == null || touchView != null) {
            return;
        }

        // new Handler() binds to the calling thread's Looper. The view is added 100 ms later on
        // the activity's UI thread, unless unregister cleared the activity in between.
        final Activity target = activity;
        new Handler().postDelayed(() -> target.runOnUiThread(() -> {
            synchronized (TouchOverlay.this) {
                // The touchView check also keeps a second delayed post, queued before the first
                // one ran, from adding another window.
                if (activity == null || touchView != null) {
                    return;
                }

                // The view is built with the activity held in the field when the callback runs,
                // which may differ from target if onActivityChanged ran during the delay.
                touchView = new LinearLayout(activity);
                WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams(1, WindowManager.LayoutParams.MATCH_PARENT); //width, height
                touchView.setLayoutParams(localLayoutParams);
                touchView.setOnTouchListener(TouchOverlay.this);

                // A 1x1 panel at the top-left that takes no focus, is not touch-modal and watches
                // outside touches, so touches elsewhere reach onTouch while the activity still
                // gets them.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(1, 1, WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        PixelFormat.TRANSPARENT);
                params.gravity = Gravity.START | Gravity.TOP;

                try {
                    activity.getWindowManager().addView(touchView, params);
                } catch (WindowManager.BadTokenException | IllegalStateException e) {
                    Logger.warn(TAG, "Could not attach touchDummyView to activity.", e);
                }
            }
        }), 100);
    }

    private synchronized void detachTouchView() {
        if (touchView == null) {
            return;
        }
        // Removal uses the activity the view was created with, not the current field.
        if (touchView.getContext() instanceof Activity) {
            try {
                ((Activity) touchView.getContext()).getWindowManager().removeView(touchView);
            } catch (WindowManager.BadTokenException | IllegalStateException | IllegalArgumentException e) {
                Logger.warn(TAG, "Could not detach touchDummyView from activity.", e);
            }
        }
        touchView = null;
    }

    @Override
    public synchronized void onActivityChanged(Activity activity) {
        // A repeated call with the same activity keeps its view. A null activity detaches the view
        // but leaves the field unchanged.
        if (activity != this.activity) {
            detachTouchView();
        }

        if (activity != null) {
            this.activity = activity;
            attachTouchView();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    synchronized void register() {
        if (touchView != null) {
            return;
        }
        ActivityTracker activityTracker = ActivityTracker.getInstance();
        // Removing before adding keeps a repeated register from adding this listener twice.
        activityTracker.removeActivityListener(TouchOverlay.this);
        activityTracker.addActivityListener(TouchOverlay.this);
        activity = activityTracker.getCurrentActivity();
        attachTouchView();
    }

    @SuppressLint("ClickableViewAccessibility")
    synchronized void unregister() {
        ActivityTracker.getInstance().removeActivityListener(TouchOverlay.this);
        detachTouchView();
        touchView = null;
        activity = null;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (activity != null) {
            // Example: with density 2.0, a touch at (100.4, 50) becomes (200, 100), because 200.8
            // is truncated by the int cast.
            float scale = touchHandler.getDensity();

            int x = (int) (motionEvent.getX() * scale);
            int y = (int) (motionEvent.getY() * scale);

            TouchEvent processEvent = new TouchEvent(TouchEventType.TOUCH_START, x, y);
            touchHandler.onTouchEvent(processEvent);

            // report the end of the touch shortly after its start
            new Handler().postDelayed(() -> {
                TouchEvent endProcessEvent = new TouchEvent(TouchEventType.TOUCH_END, x, y);
                touchHandler.onTouchEvent(endProcessEvent);
            }, 50);
        }
        // Returning false leaves the event unconsumed.
        return false;
    }
}

package app.capture.module;

import android.view.View;

/**
 * The capture module's public side; also receives touch events through TouchListener.
 */
public interface CaptureOverlay extends TouchListener {
    /**
     * @return the scale factor of the capture
     */
    float getDensity();

    /**
     * Registers an additional view for highlighting during capture
     */
    void attachView(View v);
}

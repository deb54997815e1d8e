/*
 * Stand-in for the video SDK (com.opentok.android), which no registry serves: only the members that
 * CallModule calls. Sessions of one session id share an in-process room, so what one publishes
 * reaches the others; video is a solid colour per camera, drawn by BaseVideoRenderer.
 */
package com.opentok.android;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public class BaseVideoRenderer {
    private final PublisherKit source;
    private final View view;
    private boolean paused;

    BaseVideoRenderer(Context context, PublisherKit source) {
        this.source = source;
        this.view = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                canvas.drawColor(source.frameColor());
            }
        };
    }

    View getView() {
        return view;
    }

    /**
     * Style keys and values as the video SDK names them; every frame fills the view here.
     */
    public void setStyle(String key, String value) {
        view.setContentDescription(key + "=" + value);
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
        view.postInvalidate();
    }

    void frameChanged() {
        if (!paused) {
            view.postInvalidate();
        }
    }
}

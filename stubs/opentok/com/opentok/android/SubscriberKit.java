/*
 * Stand-in for the video SDK (com.opentok.android), which no registry serves: only the members that
 * CallModule calls. Sessions of one session id share an in-process room, so what one publishes
 * reaches the others; video is a solid colour per camera, drawn by BaseVideoRenderer.
 */
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class SubscriberKit {
    private final Stream stream;
    private final BaseVideoRenderer renderer;
    private SubscriberListener listener;

    SubscriberKit(Context context, Stream stream) {
        this.stream = stream;
        this.renderer = new BaseVideoRenderer(context, stream.publisher);
    }

    public Stream getStream() {
        return stream;
    }

    public View getView() {
        return renderer.getView();
    }

    public BaseVideoRenderer getRenderer() {
        return renderer;
    }

    public void setSubscriberListener(SubscriberListener listener) {
        this.listener = listener;
    }

    void connected() {
        if (listener != null) {
            listener.onConnected(this);
        }
    }

    public void destroy() {
        listener = null;
        renderer.getView().setVisibility(View.GONE);
    }

    public interface SubscriberListener {
        void onConnected(SubscriberKit subscriber);

        void onDisconnected(SubscriberKit subscriber);

        void onError(SubscriberKit subscriber, OpentokError error);
    }
}

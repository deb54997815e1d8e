/*
 * Stand-in for the video SDK (com.opentok.android), which no registry serves: only the members that
 * CallModule calls. Sessions of one session id share an in-process room, so what one publishes
 * reaches the others; video is a solid colour per camera, drawn by BaseVideoRenderer.
 */
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class PublisherKit {
    final BaseVideoRenderer renderer;
    PublisherListener listener;
    Stream stream;
    private boolean publishAudio = true;
    private boolean publishVideo = true;
    private int camera = 0;

    PublisherKit(Context context) {
        this.renderer = new BaseVideoRenderer(context, this);
    }

    public void setPublisherListener(PublisherListener listener) {
        this.listener = listener;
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

    public boolean getPublishAudio() {
        return publishAudio;
    }

    public boolean getPublishVideo() {
        return publishVideo;
    }

    public void setPublishAudio(boolean publishAudio) {
        if (this.publishAudio != publishAudio) {
            this.publishAudio = publishAudio;
            if (stream != null) {
                Session.streamChanged(stream, true, publishAudio);
            }
        }
    }

    public void setPublishVideo(boolean publishVideo) {
        if (this.publishVideo != publishVideo) {
            this.publishVideo = publishVideo;
            renderer.frameChanged();
            if (stream != null) {
                Session.streamChanged(stream, false, publishVideo);
            }
        }
    }

    /**
     * The camera's picture; black while no video is published.
     */
    int frameColor() {
        return !publishVideo ? 0xFF000000 : camera == 0 ? 0xFF2E7D32 : 0xFF6A1B9A;
    }

    void switchCamera() {
        camera = 1 - camera;
        renderer.frameChanged();
    }

    public void destroy() {
        listener = null;
        renderer.getView().setVisibility(View.GONE);
    }

    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError error);
    }
}

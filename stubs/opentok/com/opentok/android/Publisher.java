/*
 * Stand-in for the video SDK (com.opentok.android), which no registry serves: only the members that
 * CallModule calls. Sessions of one session id share an in-process room, so what one publishes
 * reaches the others; video is a solid colour per camera, drawn by BaseVideoRenderer.
 */
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {
    private Publisher(Context context, String name) {
        super(context);
        // The SDK publishes this name as the stream's name; here it only becomes the view's
        // content description.
        getView().setContentDescription(name);
    }

    public void cycleCamera() {
        switchCamera();
    }

    public enum CameraCaptureResolution {
        LOW,
        MEDIUM,
        HIGH
    }

    public static class Builder {
        private final Context context;
        private String name;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /**
         * The stand-in's camera has one picture size, whatever resolution is asked for.
         */
        public Builder resolution(CameraCaptureResolution resolution) {
            return this;
        }

        public Publisher build() {
            return new Publisher(context, name);
        }
    }
}

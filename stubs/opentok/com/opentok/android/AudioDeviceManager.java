/*
 * Stand-in for the video SDK (com.opentok.android), which no registry serves: only the members that
 * CallModule calls. Sessions of one session id share an in-process room, so what one publishes
 * reaches the others; video is a solid colour per camera, drawn by BaseVideoRenderer.
 */
package com.opentok.android;

import android.content.Context;

public class AudioDeviceManager {
    private static BaseAudioDevice audioDevice;

    static synchronized void init(Context context) {
        if (audioDevice == null) {
            audioDevice = new BaseAudioDevice(context.getApplicationContext());
        }
    }

    /**
     * The device the first session was built with.
     */
    public static synchronized BaseAudioDevice getAudioDevice() {
        return audioDevice;
    }
}

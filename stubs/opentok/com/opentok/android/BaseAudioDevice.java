/*
 * Stand-in for the video SDK (com.opentok.android), which no registry serves: only the members that
 * CallModule calls. Sessions of one session id share an in-process room, so what one publishes
 * reaches the others; video is a solid colour per camera, drawn by BaseVideoRenderer.
 */
package com.opentok.android;

import android.content.Context;
import android.media.AudioManager;

public class BaseAudioDevice {
    private final AudioManager audioManager;

    BaseAudioDevice(Context context) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Routes the call's sound to the loudspeaker or to the earpiece.
     */
    public void setOutputMode(OutputMode mode) {
        audioManager.setSpeakerphoneOn(mode == OutputMode.SpeakerPhone);
    }

    public enum OutputMode {
        SpeakerPhone,
        Handset
    }
}

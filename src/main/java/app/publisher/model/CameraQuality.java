/*
 * Camera quality levels, each mapped onto the OpenTok publisher's capture resolution; HIGH is
 * reached through the default branch.
 */
package app.publisher.model;

import com.opentok.android.Publisher;

public enum CameraQuality {
    LOW, MEDIUM, HIGH;

    public Publisher.CameraCaptureResolution toCaptureResolution() {
        switch (this) {
            case LOW:
                return Publisher.CameraCaptureResolution.LOW;
            case MEDIUM:
                return Publisher.CameraCaptureResolution.MEDIUM;
            default:
                return Publisher.CameraCaptureResolution.HIGH;

        }
    }
}

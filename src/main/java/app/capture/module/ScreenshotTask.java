/*
 * Background step of the capture loop: encodes a screenshot as JPEG, stores it with the MD5 hex of
 * those bytes, then throttles and schedules the next capture.
 */
package app.capture.module;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import app.core.support.Logger;

import java.io.ByteArrayOutputStream;

class ScreenshotTask extends AsyncTask<Bitmap, Void, Void> {
    final TileCapturer capturer;

    ScreenshotTask(TileCapturer capturer) {
        this.capturer = capturer;
    }

    @Override
    protected Void doInBackground(Bitmap... params) {
        if (params.length < 1 || params[0] == null) {
            Logger.error(TileCapturer.TAG, "Could not capture a screenshot!");
        } else {
            Bitmap screen = params[0];

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            screen.compress(Bitmap.CompressFormat.JPEG, 0, stream);
            String hex = TileCapturer.md5Hex(stream.toByteArray());

            capturer.storeImage(screen, hex);
        }

        // Throttling and rescheduling run even when no bitmap arrived, so one failed shot does not
        // end the loop.
        capturer.throttle();
        // schedule the next capture
        capturer.scheduleCapture();

        return null;
    }
}

/*
 * Immutable holder for one screenshot: base64 image data, its MIME type and the stream it belongs
 * to. toJson copies the three fields under keys of the same names, and any JSONException is
 * rethrown as an IllegalArgumentException.
 */
package app.publisher.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenshotPayload {
    public final String base64Data;
    public final String mimeType;
    public final String streamId;

    public ScreenshotPayload(String base64Data, String mimeType, String streamId) {
        this.base64Data = base64Data;
        this.mimeType = mimeType;
        this.streamId = streamId;
    }

    public JSONObject toJson() {
        JSONObject data = new JSONObject();
        try {
            data.put("base64Data", base64Data);
            data.put("mimeType", mimeType);
            data.put("streamId", streamId);
        } catch (JSONException e) {
            throw new IllegalArgumentException("No valid event!?!", e);
        }
        return data;
    }
}

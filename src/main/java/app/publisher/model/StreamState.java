/*
 * Mutable publishing state of one stream. The id is fixed at construction, while the audio and
 * video flags change through the setters. toJson takes a snapshot of the current values under the
 * field names, so later setter calls do not affect an object it has already returned. A
 * JSONException becomes an IllegalArgumentException.
 */
package app.publisher.model;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamState {
    private String streamId;
    private boolean publishingAudio;
    private boolean publishingVideo;

    public StreamState(String streamId, boolean publishingAudio, boolean publishingVideo) {
        this.streamId = streamId;
        this.publishingAudio = publishingAudio;
        this.publishingVideo = publishingVideo;
    }

    public JSONObject toJson() {
        JSONObject data = new JSONObject();
        try {
            data.put("streamId", this.streamId);
            data.put("publishingAudio", this.publishingAudio);
            data.put("publishingVideo", this.publishingVideo);
        } catch (JSONException e) {
            throw new IllegalArgumentException("No valid event!?!", e);
        }

        return data;
    }

    public void setPublishingAudio(boolean publishingAudio) {
        this.publishingAudio = publishingAudio;
    }

    public void setPublishingVideo(boolean publishingVideo) {
        this.publishingVideo = publishingVideo;
    }
}

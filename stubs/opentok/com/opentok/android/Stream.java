/*
 * Stand-in for the video SDK (com.opentok.android), which no registry serves: only the members that
 * CallModule calls. Sessions of one session id share an in-process room, so what one publishes
 * reaches the others; video is a solid colour per camera, drawn by BaseVideoRenderer.
 */
package com.opentok.android;

import java.util.UUID;

public class Stream {
    final Session session;
    final PublisherKit publisher;
    /**
     * Random for each Stream object here; the SDK's stream ids come from its server.
     */
    private final String streamId = UUID.randomUUID().toString();

    Stream(Session session, PublisherKit publisher) {
        this.session = session;
        this.publisher = publisher;
    }

    public String getStreamId() {
        return streamId;
    }

    public boolean hasAudio() {
        return publisher.getPublishAudio();
    }

    public boolean hasVideo() {
        return publisher.getPublishVideo();
    }

    public enum StreamVideoType {
        StreamVideoTypeCamera,
        StreamVideoTypeScreen
    }
}

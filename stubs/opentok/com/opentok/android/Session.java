/*
 * Stand-in for the video SDK (com.opentok.android), which no registry serves: only the members that
 * CallModule calls. Sessions of one session id share an in-process room, so what one publishes
 * reaches the others; video is a solid colour per camera, drawn by BaseVideoRenderer.
 */
package com.opentok.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Session {
    private static final Map<String, List<Session>> ROOMS = new HashMap<>();
    private static final Map<String, List<Stream>> ROOM_STREAMS = new HashMap<>();

    private final String sessionId;
    private final String token;
    private SessionListener sessionListener;
    private StreamPropertiesListener propertiesListener;
    private boolean connected;

    private Session(Context context, String sessionId, String token) {
        this.sessionId = sessionId;
        this.token = token;
        AudioDeviceManager.init(context);
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionListener(SessionListener listener) {
        this.sessionListener = listener;
    }

    public void setStreamPropertiesListener(StreamPropertiesListener listener) {
        this.propertiesListener = listener;
    }

    /**
     * Joins the room with the session's own token; the room's streams are then received.
     */
    public void connect(String token) {
        // Unlike the SDK, whose connect returns at once and reports onConnected later from the
        // network, this joins synchronously: onConnected, then onStreamReceived for every stream
        // already in the room, all run before connect returns.
        if (!this.token.equals(token)) {
            sessionListener.onError(this, new OpentokError(OpentokError.Domain.SessionErrorDomain, 1004, "Invalid token for session " + sessionId));
            return;
        }
        List<Stream> streams;
        synchronized (ROOMS) {
            ROOMS.computeIfAbsent(sessionId, id -> new ArrayList<>()).add(this);
            streams = new ArrayList<>(ROOM_STREAMS.computeIfAbsent(sessionId, id -> new ArrayList<>()));
        }
        connected = true;
        sessionListener.onConnected(this);
        for (Stream stream : streams) {
            sessionListener.onStreamReceived(this, stream);
        }
    }

    /**
     * Leaves the room: the streams published here are dropped for the others.
     */
    public void disconnect() {
        if (!connected) {
            return;
        }
        List<Stream> own = new ArrayList<>();
        synchronized (ROOMS) {
            ROOMS.get(sessionId).remove(this);
            for (Stream stream : ROOM_STREAMS.get(sessionId)) {
                if (stream.session == this) {
                    own.add(stream);
                }
            }
        }
        for (Stream stream : own) {
            unpublish(stream.publisher);
        }
        connected = false;
        sessionListener.onDisconnected(this);
    }

    public void publish(PublisherKit publisher) {
        if (!connected) {
            sessionListener.onError(this, new OpentokError(OpentokError.Domain.SessionErrorDomain, 1010, "Not connected to session " + sessionId));
            return;
        }
        Stream stream = new Stream(this, publisher);
        publisher.stream = stream;
        synchronized (ROOMS) {
            ROOM_STREAMS.get(sessionId).add(stream);
        }
        if (publisher.listener != null) {
            publisher.listener.onStreamCreated(publisher, stream);
        }
        for (Session other : others()) {
            other.sessionListener.onStreamReceived(other, stream);
        }
    }

    public void unpublish(PublisherKit publisher) {
        Stream stream = publisher.stream;
        if (stream == null) {
            return;
        }
        synchronized (ROOMS) {
            ROOM_STREAMS.get(sessionId).remove(stream);
        }
        publisher.stream = null;
        if (publisher.listener != null) {
            publisher.listener.onStreamDestroyed(publisher, stream);
        }
        for (Session other : others()) {
            other.sessionListener.onStreamDropped(other, stream);
        }
    }

    public void subscribe(SubscriberKit subscriber) {
        // Unlike the SDK, which connects a subscriber asynchronously, this calls onConnected at
        // once, and only if the subscriber's listener was set before subscribe.
        subscriber.connected();
    }

    private List<Session> others() {
        synchronized (ROOMS) {
            List<Session> others = new ArrayList<>(ROOMS.get(sessionId));
            others.remove(this);
            return others;
        }
    }

    /**
     * Every session in the stream's room hears of a change of what it sends, its own included.
     */
    static void streamChanged(Stream stream, boolean audio, boolean value) {
        List<Session> sessions;
        synchronized (ROOMS) {
            sessions = new ArrayList<>(ROOMS.getOrDefault(stream.session.sessionId, new ArrayList<>()));
        }
        for (Session session : sessions) {
            if (session.propertiesListener == null) {
                continue;
            }
            if (audio) {
                session.propertiesListener.onStreamHasAudioChanged(session, stream, value);
            } else {
                session.propertiesListener.onStreamHasVideoChanged(session, stream, value);
            }
        }
    }

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    public interface StreamPropertiesListener {
        void onStreamHasAudioChanged(Session session, Stream stream, boolean hasAudio);

        void onStreamHasVideoChanged(Session session, Stream stream, boolean hasVideo);

        void onStreamVideoDimensionsChanged(Session session, Stream stream, int width, int height);

        void onStreamVideoTypeChanged(Session session, Stream stream, Stream.StreamVideoType videoType);
    }

    public static class SessionOptions {
        public boolean useTextureViews() {
            return false;
        }
    }

    public static class Builder {
        private final Context context;
        private final String sessionId;
        private final String token;

        public Builder(Context context, String sessionId, String token) {
            this.context = context;
            this.sessionId = sessionId;
            this.token = token;
        }

        public Builder sessionOptions(SessionOptions options) {
            // The options are ignored here, while the SDK's builder applies them to the session it
            // builds.
            return this;
        }

        public Session build() {
            return new Session(context, sessionId, token);
        }
    }
}

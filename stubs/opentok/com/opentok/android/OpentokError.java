/*
 * Stand-in for the video SDK (com.opentok.android), which no registry serves: only the members that
 * CallModule calls. Sessions of one session id share an in-process room, so what one publishes
 * reaches the others; video is a solid colour per camera, drawn by BaseVideoRenderer.
 */
package com.opentok.android;

public class OpentokError {
    private final Domain domain;
    private final int code;
    private final String message;

    OpentokError(Domain domain, int code, String message) {
        this.domain = domain;
        this.code = code;
        this.message = message;
    }

    public Domain getErrorDomain() {
        return domain;
    }

    public int getErrorCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Exception getException() {
        return new Exception(message);
    }

    public enum Domain {
        SessionErrorDomain,
        PublisherErrorDomain,
        SubscriberErrorDomain
    }
}

/*
 * Bridge error for an unrecognised event, with the caller's prefix text and the event name placed
 * in the message.
 */
package com.ralderel.coresdk.internal.driver.exception;

public class UnknownEventException extends BridgeException {
    public UnknownEventException(String prefix, String eventName) {
        super("Unknown ralderel event fired. " + prefix + "; EventName: " + eventName + ";");
    }
}

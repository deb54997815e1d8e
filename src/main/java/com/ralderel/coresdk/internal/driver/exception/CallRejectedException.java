/*
 * Bridge error for a rejected call, prefixing the given reason with a fixed sentence.
 */
package com.ralderel.coresdk.internal.driver.exception;

public class CallRejectedException extends BridgeException {
    public CallRejectedException(String reason) {
        super("Call was rejected. Reason: " + reason);
    }
}

/*
 * Bridge error for a response call that carries no callId, quoting the raw args.
 */
package com.ralderel.coresdk.internal.driver.exception;

public class MissingCallIdException extends BridgeException {

    public MissingCallIdException(String args) {
        super("Invalid response call. No callId provided. Args: " + args + ";");
    }
}

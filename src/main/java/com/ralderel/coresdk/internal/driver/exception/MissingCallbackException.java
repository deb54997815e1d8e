/*
 * Bridge error for a response whose responseCallId has no matching callback; the message carries
 * both the id and the JSON args.
 */
package com.ralderel.coresdk.internal.driver.exception;

import org.json.JSONArray;

public class MissingCallbackException extends BridgeException {

    public MissingCallbackException(String responseCallId, JSONArray args) {
        super("Invalid response call. No callback found for responseCallId. ResponseCallId: " + responseCallId +
            "; Args: " + args + ";");
    }
}

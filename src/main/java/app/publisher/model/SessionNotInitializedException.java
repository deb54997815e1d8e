/*
 * Bridge exception with a fixed message, raised when a required session is null.
 */
package app.publisher.model;

import com.ralderel.coresdk.internal.driver.exception.BridgeException;

public class SessionNotInitializedException extends BridgeException {

    public SessionNotInitializedException() {
        super("Session should be initialized but was null.");
    }
}

/*
 * Checked exception carried in login results; its message becomes the text passed to error
 * handlers.
 */
package sdk.core;

/**
 * Custom exception used by the api in case of errors
 */
public class ApiException extends Exception {
    public ApiException() {
        super();
    }

    public ApiException(final String s) {
        super(s);
    }

    public ApiException(final String s, final Throwable throwable) {
        super(s, throwable);
    }
}

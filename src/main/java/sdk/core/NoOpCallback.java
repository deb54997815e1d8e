/*
 * Shared stateless Callback, used when deInitialize reconnects without a caller.
 */
package sdk.core;

import sdk.mobile.app.Callback;

public final class NoOpCallback implements Callback {
    public static final NoOpCallback INSTANCE = new NoOpCallback();

    private NoOpCallback() {
    }
}

/*
 * Callback that carries an ApiCore instance together with a caller's callback; reconnect builds
 * one.
 */
package sdk.core;

import sdk.mobile.app.Callback;

public final class ApiCallback implements Callback {
    private final ApiCore api;
    private final Callback callback;

    public ApiCallback(ApiCore api, Callback callback) {
        this.api = api;
        this.callback = callback;
    }
}

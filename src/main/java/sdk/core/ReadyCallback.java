/*
 * Marker wrapper that ApiCore passes to execute along with a ready-session reset.
 */
package sdk.core;

import sdk.mobile.app.Callback;

public final class ReadyCallback implements ApiComponents.ApiMarker {
    private final Callback callback;

    public ReadyCallback(Callback callback) {
        this.callback = callback;
    }
}

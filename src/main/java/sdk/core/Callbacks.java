/*
 * Null-safe helper that forwards a result only when a callback is present.
 */
package sdk.core;

import app.ResultCallback;

public class Callbacks {
    public static <T> void dispatch(ResultCallback<T> callback, T result) {
        if (callback != null) callback.onResult(result);
    }
}

/*
 * Chat hooks a host can call: clear state, and handle back presses.
 */
package com.ralderel.mobile.unbluagent.callback;

public interface ChatCallbacks {
    void clearState();

    boolean onBackPressed();
}

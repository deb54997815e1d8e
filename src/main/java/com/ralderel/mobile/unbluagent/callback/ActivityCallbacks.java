/*
 * Declares what a hosting screen offers its fragments: toolbar offset, progress, messages,
 * unhandled intents and activity starts.
 */
package com.ralderel.mobile.unbluagent.callback;

import android.content.Intent;

import app.NotificationTag;

public interface ActivityCallbacks {
    void applyToolbarOffset(String text);

    void setProgressVisible(boolean visible);

    void showMessage(String title, String message, NotificationTag tag);

    void onUnknownEventReceive(Intent intent);

    void startActivity(Intent intent);
}

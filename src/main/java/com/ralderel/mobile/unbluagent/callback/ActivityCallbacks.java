package com.ralderel.mobile.unbluagent.callback;

import android.content.Intent;

import app.y;

public interface ActivityCallbacks {
    /**
     * text may be null; ChatFragment's applyToolbarOffset treats null the same as blank.
     */
    void applyToolbarOffset(String text);

    void setProgressVisible(boolean visible);

    void showMessage(String title, String message, y tag);

    void startActivity(Intent intent);
}

/*
 * Single-method callback through which touch events are delivered.
 */
package app.capture.module;

import app.core.model.TouchEvent;

interface TouchListener {
    void onTouchEvent(TouchEvent event);
}

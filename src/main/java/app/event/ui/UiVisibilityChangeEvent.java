/*
 * An internal bus event whose intent carries the given visibility as the boolean extra visible.
 */
package app.event.ui;

import app.core.event.BusEvent;

/**
 * Broadcast as "com.ralderel.internal.event.uiUiVisibilityChange".
 */
public class UiVisibilityChangeEvent extends BusEvent {
  public UiVisibilityChangeEvent(boolean visible) {
    super("com.ralderel.internal.event.uiUiVisibilityChange");
    intent.putExtra("visible", visible);
  }
}

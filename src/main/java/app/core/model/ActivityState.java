/*
 * The two transitional WILL_GO states mark the moves between BACKGROUND and FOREGROUND.
 */
package app.core.model;

/**
 * The application's place between foreground and background; sent to the page by name.
 */
public enum ActivityState {
  WILL_GO_FOREGROUND,
  FOREGROUND,
  WILL_GO_BACKGROUND,
  BACKGROUND
}

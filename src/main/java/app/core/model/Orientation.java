/*
 * The two orientations; OrientationTracker maps every value that is not landscape to PORTRAIT.
 */
package app.core.model;

public enum Orientation {
  PORTRAIT,
  LANDSCAPE
}

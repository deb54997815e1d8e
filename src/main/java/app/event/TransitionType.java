package app.event;

/**
 * Parsed with valueOf, so names must match the transition extra exactly.
 */
public enum TransitionType {
  /**
   * The UI starts fading in.
   */
  FADE_IN,

  /**
   * The UI is fully faded in.
   */
  FADED_IN,

  /**
   * The UI starts fading out.
   */
  FADE_OUT,

  /**
   * The UI is fully faded out.
   */
  FADED_OUT
}

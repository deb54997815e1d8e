package app.core.model;

/**
 * Constants are looked up by name with valueOf, so renaming one changes the accepted state
 * strings.
 */
public enum ApiState {
  /**
   * Api is initializing and is not ready to use yet.
   */
  INIT,

  /**
   * Api is ready to use.
   */
  READY,

  /**
   * Api is in error state.
   */
  ERROR
}

package app.conversation.layer;

/**
 * Only ACTIVE marks cobrowsing as running. The earlier states count as inactive.
 */
public enum LayerState {
  /**
   * The initial state.
   */
  INITIAL,

  APPROVING,

  ACTIVATING,

  ACTIVE
}

package app.conversation.layer;

/**
 * Types of layers.
 */
public enum LayerType {
  EMBEDDED_COBROWSING,

  CONTEXT_MIGRATION_COBROWSING,

  /**
   * The only type checked when deciding whether cobrowsing is active.
   */
  MOBILE_COBROWSING,

  UNIVERSAL_COBROWSING,

  DOCUMENT_COBROWSING,

  SCREEN_SHARING,

  /**
   * Fallback for layer types that are not recognized.
   */
  UNKNOWN
}

package app;

/**
 * Implementers must also handle onUpdate, which is inherited from BaseListener.
 */
public interface ExtendedListener extends BaseListener {

  /**
   * A listener callback that is triggered when the UI was closed.
   */
  void onClose();
}

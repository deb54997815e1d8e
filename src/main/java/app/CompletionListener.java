package app;

/**
 * Implementers handle both onUpdate and onFinished; showUi takes it as an optional listener.
 */
public interface CompletionListener extends BaseListener {

  /**
   * A listener callback that is triggered when the operation has finished.
   */
  void onFinished();
}

package app;

/**
 * Common parent of ExtendedListener and CompletionListener; preloadUiAsync accepts either of them.
 */
public interface BaseListener {

  /**
   * A listener callback that is triggered on an update.
   */
  void onUpdate();
}

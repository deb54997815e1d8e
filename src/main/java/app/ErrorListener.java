package app;

/**
 * Passed to initializeApi, where initialization errors are reported along with start and stop.
 */
public interface ErrorListener {

  /**
   * A listener callback that is triggered on start.
   */
  void onStart();

  /**
   * A listener callback that is triggered when an error occurs.
   *
   * @param errorType the type of error
   * @param errorMessage the detailed error message
   */
  void onError(ErrorCode errorType, String errorMessage);

  /**
   * A listener callback that is triggered on stop.
   */
  void onStop();
}

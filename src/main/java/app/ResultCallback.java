package app;

/**
 * Has a single abstract method, so a lambda can be passed as the callback.
 */
public interface ResultCallback<T> {

  /**
   * This callback is invoked when a function that returns a result, has been completed.
   *
   * @param result the result of the function
   */
  void onResult(T result);
}

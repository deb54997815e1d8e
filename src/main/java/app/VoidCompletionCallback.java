package app;

/**
 * Declares two abstract methods, so it cannot be implemented by a lambda.
 */
public interface VoidCompletionCallback extends ResultCallback<Void> {

  /**
   * This callback will be invoked when a task has completed.
   */
  void onComplete();

  @Override
  void onResult(Void result);
}

package app;

/**
 * Inherits onUpdate and onClose; openConversation reports its progress through this listener.
 */
public interface ZoneListener extends ExtendedListener {

  /**
   * A listener callback that is triggered when an execution error occurs.
   *
   * @param errorType the type of error
   * @param errorMessage an error message
   */
  void onZoneError(ExecutionErrorType errorType, String errorMessage);
}

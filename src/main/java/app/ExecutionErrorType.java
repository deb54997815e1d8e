/*
 * Kinds of execution failure passed to ZoneListener.onZoneError.
 */
package app;

public enum ExecutionErrorType {
  FATAL_ERROR,
  UNEXPECTED_EXECUTION_ERROR
}

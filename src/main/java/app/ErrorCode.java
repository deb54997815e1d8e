/*
 * Error categories reported to listeners; the event receiver parses them by exact constant name.
 */
package app;

public enum ErrorCode {
  INTERNAL,
  SERVER_UNREACHABLE,
  DISABLED,
  UNKNOWN_FUNCTION,
  INVALID_FUNCTION_ARGS,
  MISSING_API_KEY,
  UNSUPPORTED_VERSION,
  INVALID_URL,
  AUTHENTICATION,
  AUTHORIZATION,
  EXECUTION
}

/*
 * Each level method forwards to log, which checks the enabled flag and the threshold before
 * building anything, so disabled logging costs no string work.
 */
package app.core.support;

import android.util.Log;

import app.LogLevel;
import app.RalderelCoreApi;

/**
 * The SDK's log: parts are joined into one message, and a Throwable among them is logged with its
 * stack trace. Nothing is logged unless RalderelCoreApi.loggingEnabled is set, nor below its level.
 */
public final class Logger {

  private Logger() {
  }

  public static void info(String tag, Object... parts) {
    log(LogLevel.INFO, tag, parts);
  }

  public static void warn(String tag, Object... parts) {
    log(LogLevel.WARN, tag, parts);
  }

  public static void error(String tag, Object... parts) {
    log(LogLevel.ERROR, tag, parts);
  }

  public static void logException(String tag, String message, Throwable exception) {
    log(LogLevel.ERROR, tag, message, exception);
  }

  public static void log(LogLevel level, String tag, Object... parts) {
    if (!RalderelCoreApi.loggingEnabled || level.isBefore(RalderelCoreApi.getLogLevel())) {
      return;
    }
    StringBuilder message = new StringBuilder();
    for (Object part : parts) {
      // A Throwable starts on a new line with its stack trace; other parts go through
      // append(Object) with no separators, so the parts "a" and 1 give a1, and null prints as
      // null.
      if (part instanceof Throwable) {
        message.append('\n').append(Log.getStackTraceString((Throwable) part));
      } else {
        message.append(part);
      }
    }
    // The levels run VERBOSE to ERROR in the same order as Log's priorities.
    Log.println(Log.VERBOSE + level.ordinal(), tag, message.toString());
  }
}

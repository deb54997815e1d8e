package app;

/**
 * Indicates the log level.
 *
 */
public enum LogLevel {

  VERBOSE,
  DEBUG,
  INFO,
  WARN,
  ERROR;

  /**
   * Evaluates whether this log level is lower than a given level.
   *
   * @param otherLevel the other log level to compare against
   * @return `true` in case this log level is lower than the other one, else `false`
   */
  public boolean isBefore(LogLevel otherLevel) {
    // Relies on declaration order: DEBUG (1) is before WARN (3), and a level is never before
    // itself.
    return this.ordinal() < otherLevel.ordinal();
  }
}

/*
 * Holds one of a value or an error. isError only checks the error, so a Result built from a null
 * error reads as a success with a null value.
 */
package app.core.support;

/**
 * Either a value or the error that kept it from being made.
 */
public class Result<V, E extends Exception> {
  private final V value;
  private final E error;

  public Result(V value) {
    this.value = value;
    this.error = null;
  }

  public Result(E error) {
    this.value = null;
    this.error = error;
  }

  public boolean isError() {
    return error != null;
  }

  public V getValue() {
    return value;
  }

  public E getError() {
    return error;
  }
}

package app;

/**
 * Takes a primitive boolean, so the input is never boxed and never null.
 */
@FunctionalInterface
public interface BooleanPredicate {

  /**
   * Evaluates this predicate on the given argument.
   *
   * @param input the input
   * @return `true` if the input matches the predicate, else `false`
   */
  boolean test(boolean input);
}

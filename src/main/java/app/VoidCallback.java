/*
 * Result callback with no value, so the Void argument of onResult can only be null.
 */
package app;

public interface VoidCallback extends ResultCallback<Void> {}

/*
 * The three outcomes of back: load a URI, go back, or report that the stack is empty.
 */
package app.core.host;

/**
 * What the web view does on back, as the UiStateController resolves it.
 */
public enum NavigationAction {
  NAVIGATE_TO,
  NAVIGATE_BACK,
  NAVIGATE_STACK_EMPTY
}

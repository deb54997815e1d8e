/*
 * Receives a failure as an enum error value and a message.
 */
package app.conversation;

public interface ErrorCallback<E extends Enum<E>> {

    void onError(E error, String errMsg);
}

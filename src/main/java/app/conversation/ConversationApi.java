/*
 * Contract to open a conversation by id, reporting either success or a typed execution error.
 */
package app.conversation;

import app.ExecutionErrorType;
import app.VoidCallback;

public interface ConversationApi {

    void openConversation(String conversationId, VoidCallback onSuccess, ErrorCallback<ExecutionErrorType> onError);

}

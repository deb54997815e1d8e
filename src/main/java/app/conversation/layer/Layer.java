/*
 * Immutable snapshot of one parsed conversation layer. ConversationModule reads its type, state
 * and isMine to decide whether my own mobile cobrowsing is active.
 */
package app.conversation.layer;

public class Layer {
    public final String id;
    public final LayerType type;
    public final LayerState state;
    public final String ownerPersonId;
    public final boolean isMine;

    public Layer(String id, LayerType type, LayerState state, String ownerPersonId, boolean isMine, boolean isDisplayed, boolean isSwitchAllowed) {
      this.id = id;
      this.type = type;
      this.state = state;
      this.ownerPersonId = ownerPersonId;
      this.isMine = isMine;
    }
}

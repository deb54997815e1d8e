package app.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.support.Logger;

/**
 * Subclasses override only the hooks they need; the defaults do nothing. The constructor registers
 * with LocalBroadcastManager, so the owner must unregister this receiver.
 */
public abstract class EventReceiver extends BroadcastReceiver {

    private static final String TAG = EventReceiver.class.getSimpleName();

    public EventReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ralderel.event.ui.IsVisible");
        intentFilter.addAction("com.ralderel.event.ui.VisibilityTransition");
        intentFilter.addAction("com.ralderel.event.ui.OpenConversationChanged");
        intentFilter.addAction("com.ralderel.event.ui.UiVisibilityRequest");
        intentFilter.addAction("com.ralderel.event.ui.UiHideRequest");
        intentFilter.addAction("com.ralderel.event.ui.CallUiOpenChanged");
        LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter);
    }

    protected void onUnknownEvent(Intent intent) {
        Logger.warn(TAG,
            "Unknown ralderel event received! ",
            " Intent: ", intent
        );
    }

    /**
     * Called when the UI is requested to be hidden.
     * @param reason The reason why the UI needs to be hidden.
     * @param conversationId The ID of the related conversation.
     */
    protected void onCobrowsingStarting(CobrowsingStartEvent reason, String conversationId) {};

    /**
     * Called when the UI is requested to become visible.
     * @param reason The reason why the UI should be shown.
     * @param accountId The ID of the related account.
     */
    protected void onNotification(NotificationReason reason, String accountId) {};

    /**
     * Called on a transition of the UI visibility.
     */
    protected void onVisibilityTransition(TransitionType type) {};

    /**
     * The conversation id has changed.
     */
    protected void onConversationChanged(String conversationId) {};

    /**
     * The "is uiOpen" state has changed from open to closed or the other way round.
     */
    protected void onUiOpenChanged(boolean uiOpen) {};

    /**
     * Called with the current visibility of the UI.
     */
    protected void onIsVisible(boolean isVisible) {};

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents without an action are dropped silently instead of being reported as unknown.
        if (intent.getAction() == null) {
            return;
        }
        switch (intent.getAction()) {
            case "com.ralderel.event.ui.VisibilityTransition":
                // valueOf throws when the extra is missing or is not an exact enum name, so
                // senders must use the enum names.
                onVisibilityTransition(TransitionType.valueOf(intent.getStringExtra("transition")));
                break;
            case "com.ralderel.event.ui.UiHideRequest":
                onCobrowsingStarting(
                    CobrowsingStartEvent.valueOf(intent.getStringExtra("reason")),
                    intent.getStringExtra("conversationId")
                );
                break;
            case "com.ralderel.event.ui.UiVisibilityRequest":
                onNotification(
                    NotificationReason.valueOf(intent.getStringExtra("reason")),
                    intent.getStringExtra("accountId")
                );
                break;
            case "com.ralderel.event.ui.CallUiOpenChanged":
                // A missing boolean extra reads as false, here and for IsVisible.
                onUiOpenChanged(intent.getBooleanExtra("open", false));
                break;
            case "com.ralderel.event.ui.IsVisible":
                onIsVisible(intent.getBooleanExtra("isVisible", false));
                break;
            case "com.ralderel.event.ui.OpenConversationChanged":
                onConversationChanged(intent.getStringExtra("conversationId"));
                break;
            default:
                // The filter admits only the actions above, so this is reached only through a
                // direct call.
                onUnknownEvent(intent);
        }
    }
}

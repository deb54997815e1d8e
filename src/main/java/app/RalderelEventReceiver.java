package app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.common.Labeled;
import app.core.support.Logger;

/**
 * BroadcastReceiver utility class to catch the Ralderel events sent through the local broadcast manager.
 */
abstract public class RalderelEventReceiver extends BroadcastReceiver {
    private static final String TAG = RalderelEventReceiver.class.getSimpleName();

    /**
     * Registers for the built-in actions only, starting from an empty filter.
     */
    public RalderelEventReceiver(Context context) {
        this(context, new IntentFilter());
    }

    /**
     * Adds to the given filter and registers this receiver during construction, so events arrive
     * as soon as the object exists. Extra actions added by a subclass go to onUnknownEvent unless
     * onReceive is overridden.
     */
    protected RalderelEventReceiver(Context context, IntentFilter filter) {
        // Each action string must match its case label in onReceive exactly, including letter
        // case.
        filter.addAction("com.ralderel.event.ApiIsInitialized");
        filter.addAction("com.ralderel.event.NotificationEvent");
        filter.addAction("com.ralderel.event.Error");
        filter.addAction("com.ralderel.event.UnreadMessagesCountChanged");
        filter.addAction("com.ralderel.event.CallActiveChanged");
        filter.addAction("com.ralderel.event.UIReady");
        filter.addAction("com.ralderel.event.UIPreloaded");
        filter.addAction("com.ralderel.event.PersonChanged");
        filter.addAction("com.ralderel.event.mobileCoBrowsingChanged");
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    /**
     * This method is invoked whenever the user interface is ready.
     */
    protected void onUiReady() {
    }

    /**
     * This method is executed every time the number of unread messages changes.
     * @param count the number of unread messages
     */
    protected void onUnreadCountChanged(int count) {
    }

    /**
     * This is the default for registered actions that onReceive does not handle. Override it to
     * handle custom actions without the warning.
     */
    protected void onUnknownEvent(Intent intent) {
        Logger.warn(TAG, "Unknown ralderel event received! ", intent);
    }

    /**
     * This method is executed every time the current person changes
     * @param person the ID and display name of the current person
     */
    protected void onPersonChanged(Labeled person) {
    }

    /**
     * This method is executed when an error occurs
     * @param errorType enum value for the error type
     * @param errorMessage further description
     */
    protected void onErrorEvent(ErrorCode errorType, String errorMessage) {
    }

    /**
     * This method is executed every time a notification event is received.
     * @param title the notification title
     * @param body the notification body
     * @param tag the notification tag, {@link NotificationTag#UNKNOWN} if it is not recognized
     */
    protected void onNotificationEvent(String title, String body, NotificationTag tag) {
    }

    /**
     * This method is executed when the initialization state of the API is reported
     * @param apiIsInitialized whether the API is initialized
     */
    protected void onApiInitialized(boolean apiIsInitialized) {
    }

    /**
     * This method is executed when the UI has been preloaded
     */
    protected void onUiPreloaded() {
    }

    /**
     * This method is executed when a call becomes active or inactive
     * @param callIsActive whether a call is active
     */
    protected void onCallActiveChanged(boolean callIsActive) {
    }

    /**
     * This method is executed when mobile co-browsing becomes active or inactive
     * @param coBrowsingActive whether mobile co-browsing is active
     */
    protected void onCoBrowsingChanged(boolean coBrowsingActive) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A switch on a null String throws NullPointerException, so intents without an action are
        // ignored.
        if (intent.getAction() == null) {
            return;
        }
        switch (intent.getAction()) {

            case "com.ralderel.event.ApiIsInitialized":
                // A missing extra reads as false.
                onApiInitialized(intent.getBooleanExtra("isInitialized", false));
                break;

            case "com.ralderel.event.UIPreloaded":
                onUiPreloaded();
                break;

            case "com.ralderel.event.UIReady":
                onUiReady();
                break;

            case "com.ralderel.event.NotificationEvent":
                String title = intent.getStringExtra("title");
                String body = intent.getStringExtra("body");
                NotificationTag tag;
                try {
                    // valueOf matches constant names exactly, including case; a missing name or one
                    // that is not recognized yields UNKNOWN.
                    tag = NotificationTag.valueOf(intent.getStringExtra("tag"));
                } catch (IllegalArgumentException | NullPointerException ignore) {
                    tag = NotificationTag.UNKNOWN;
                }
                onNotificationEvent(title, body, tag);
                break;

            case "com.ralderel.event.Error":
                // INTERNAL is used when the received type name is missing or matches no constant,
                // and the failed parse is logged.
                ErrorCode type = ErrorCode.INTERNAL;
                try {
                    type = ErrorCode.valueOf(intent.getStringExtra("type"));
                } catch (IllegalArgumentException | NullPointerException e) {
                    Logger.logException(TAG, "Received invalid error type!", e);
                }
                // The message is null when the extra is absent.
                onErrorEvent(type,
                        intent.getStringExtra("message"));
                break;

            case "com.ralderel.event.UnreadMessagesCountChanged":
                // A missing count reads as 0.
                onUnreadCountChanged(intent.getIntExtra("count", 0));
                break;

            case "com.ralderel.event.CallActiveChanged":
                onCallActiveChanged(intent.getBooleanExtra("active", false));
                break;

            case "com.ralderel.event.PersonChanged":
                // Either field is null when its extra is absent.
                onPersonChanged(new Labeled(intent.getStringExtra("id"),
                        intent.getStringExtra("displayName")));
                break;

            case "com.ralderel.event.mobileCoBrowsingChanged":
                onCoBrowsingChanged(intent.getBooleanExtra("active", false));
                break;

            default:
                onUnknownEvent(intent);
        }
    }
}

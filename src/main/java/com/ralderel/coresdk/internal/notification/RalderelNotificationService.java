/*
 * Receives Firebase Cloud Messaging pushes and handles only those whose ralderel-token field is
 * ralderel and whose version is exactly 1.0.0. Each accepted message goes through two passes. The
 * foreground pass posts a new-message notification only while the app's main process is in the
 * foreground. The always pass cancels the notification of a thread with no messages left and
 * reacts to call states. handleInitialMessage is a separate static entry for the payload that
 * launched the app, and it only posts EventBus events to open a conversation and request the UI.
 * Every notify and cancel uses the thread id as tag with id 0, which is how cancels find the
 * matching notification.
 */
package com.ralderel.coresdk.internal.notification;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import app.RalderelCoreApi;
import app.sdk.common.R;
import app.core.event.EventBus;
import app.event.ui.UiOpenConversationEvent;
import app.event.ui.UiVisibilityRequestEvent;
import app.core.support.Logger;
import app.event.NotificationReason;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class RalderelNotificationService extends FirebaseMessagingService
{
    private static final String TAG = RalderelNotificationService.class.getSimpleName();

    /**
     * Parsed from the notificationType field with valueOf, so payloads must use the exact constant
     * names; an unknown name is logged and the message dropped.
     */
    private enum NotificationType {
        NEW_MESSAGE, CALL
    }

    /**
     * Parsed from the callState field; handleCallState has no ACTIVE branch, so ACTIVE reaches the
     * default case and is only logged.
     */
    private enum CallState {
        IDLE, CALLING, ACTIVE
    }

    /**
     * Uses the integer stored under the Firebase default-icon manifest meta-data key; a failed
     * package lookup, absent meta-data or a missing key each fall back to the application icon.
     */
    private static int getNotificationIcon(Context context) {
        ApplicationInfo appInfo = null;
        try {
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // fall back to the application icon
        }
        final String specificIcon = "com.google.firebase.messaging.default_notification_icon";
        final int resourceId = context.getApplicationInfo().icon;
        return appInfo != null && appInfo.metaData != null
            ? appInfo.metaData.getInt(specificIcon, resourceId)
            : resourceId;
    }

    /**
     * Static so it can be called with a plain map, such as launch extras, outside the service; it
     * applies the same token and version checks as onMessageReceived but posts no notification.
     */
    public static void handleInitialMessage(Context context, Map<String, String> map) {
        if (isRalderelMessage(map)) {
            if (isValidVersion(map)) {
                handleInitialNotification(map, context);
            } else {
                Logger.warn(TAG, "Received ralderel initial remote message with a wrong version.",
                        " Message: ", map);
            }
        }
    }

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        // Pushes from other senders fail the token check and are ignored without a log.
        if (isRalderelMessage(remoteMessage.getData())) {
            if (isValidVersion(remoteMessage.getData())) {
                dispatchNotification(remoteMessage, getApplicationContext());
            } else {
                Logger.warn(TAG, "Received ralderel remote message with a wrong version.",
                        " Message: ", remoteMessage);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // NotificationChannel exists only from API 26, so older devices get no channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannels(getApplicationContext());
        }
    }

    /**
     * This method returns true if the received message is a ralderel notification.
     *
     * @param map contains the notification and data payload of the message
     * @return true if ralderel notification
     */
    public static boolean isRalderelMessage(Map<String, String> map) {
        // Calling equals on the literal makes a missing key yield false instead of throwing.
        return "ralderel".equals(map.get("ralderel-token"));
    }

    public static boolean isValidVersion(Map<String, String> map) {
        // Exact string comparison, so any other version string, including a missing one, is
        // rejected and logged.
        return "1.0.0".equals(map.get("version"));
    }

    /**
     * Builds NotificationChannel objects directly, so callers must be on API 26 or newer, as
     * onCreate checks. Messages get default importance with the notification sound and a badge,
     * while calls get high importance with the ringtone, long vibration and no badge.
     */
    public static void createNotificationChannels(final Context context) {
        List<NotificationChannel> notificationChannels = new ArrayList<>();
        String channelName = context.getString(R.string.ralderel_notification_channel_new_messages);
        NotificationChannel messageChannel =
            new NotificationChannel(/*id=*/"NEW_MESSAGES", channelName, NotificationManager.IMPORTANCE_DEFAULT);
        messageChannel.enableVibration(true);
        AudioAttributes messageAudioAttr = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
            .build();
        messageChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, messageAudioAttr);
        messageChannel.setShowBadge(true);
        notificationChannels.add(messageChannel);

        String callChannelName = context.getString(R.string.ralderel_notification_channel_incoming_calls);
        NotificationChannel callChannel =
            new NotificationChannel(/*id=*/"INCOMING_CALLS", callChannelName, NotificationManager.IMPORTANCE_HIGH);
        AudioAttributes callAudioAttr = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST)
            .build();
        callChannel.setSound(Settings.System.DEFAULT_RINGTONE_URI, callAudioAttr);
        callChannel.enableVibration(true);
        // Zero delay, then four 2000 ms buzzes separated by 200 ms pauses, 8600 ms in all.
        callChannel.setVibrationPattern(new long[]{0L, 2000L, 200L, 2000L, 200L, 2000L, 200L, 2000L});
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Bubbles need API 29, hence the separate check.
            callChannel.setAllowBubbles(true);
        }
        callChannel.setShowBadge(false);
        notificationChannels.add(callChannel);

        final NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannels(notificationChannels);
    }


    /**
     * Shows a notification for a new message received while the app runs in the foreground, so that tapping it
     * opens the app.
     *
     * @param remoteMessage is the FCM notification object
     * @param context       is the app context
     */
    private static void handleForegroundNotification(RemoteMessage remoteMessage, final Context context) {
        // Background messages stop here; only the always pass still runs for them.
        if (!isAppInForeground(context)) {
            return;
        }

        final Map<String, String> data = remoteMessage.getData();
        final String threadId = data.get("threadId");

        final NotificationType notificationType;
        try {
            notificationType = NotificationType.valueOf(data.get("notificationType"));
        } catch (IllegalArgumentException e) {
            Logger.warn(TAG, "Received ralderel notification with unknown notification type.",
                    " Type: ", data.get("notificationType"));
            return;
        }

        switch (notificationType) {
            case NEW_MESSAGE:
                showMessageNotification(remoteMessage, context, data, threadId);
                break;
            case CALL:
                // no-op in this context
                break;
            default:
                Logger.warn(TAG, "(Foreground) Received unknown notification type.",
                        " Type: ", notificationType);
        }
    }

    /**
     * Only the process named exactly like the package counts, and it must report
     * IMPORTANCE_FOREGROUND; a null process list is treated as background.
     */
    private static boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);

        final List<ActivityManager.RunningAppProcessInfo> appProcesses =
                activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (final ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    private static void showMessageNotification(final RemoteMessage remoteMessage,
                                                final Context context,
                                                final Map<String, String> data,
                                                final String threadId) {
        final String notificationCountValue = data.get("notificationCount");
        // A missing count counts as 0, while a non-numeric value throws NumberFormatException out
        // of the handler.
        int notificationCount = notificationCountValue != null ? Integer.parseInt(notificationCountValue) : 0;
        // Zero or negative counts post nothing. For 0, the always pass then cancels the thread's
        // notification; a negative count is neither shown nor cancelled.
        if (notificationCount <= 0) return;

        final RemoteMessage.Notification notification = remoteMessage.getNotification();
        final NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

        final RalderelCoreApi core = RalderelCoreApi.getInstance();
        // The notification is posted when the core API has no instance or its UI is hidden; a
        // visible UI suppresses it.
        if (core == null || !core.isUiVisible()) {

            // Every payload entry is copied as a string extra, and CLEAR_TOP makes an existing
            // launcher activity receive the intent instead of a new one being stacked above it.
            final Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            for (Map.Entry<String, String> entry : data.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }

            // FLAG_ONE_SHOT lets this pending intent fire at most once. The request code is the
            // thread's, so each thread's notification keeps its own extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, Objects.hashCode(threadId), intent,
                PendingIntent.FLAG_ONE_SHOT);

            Uri soundUri;
            if (notification.getSound() != null && !notification.getSound().equals("default")) {
                soundUri =
                        Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + notification.getSound());
            } else {
                soundUri = Settings.System.DEFAULT_NOTIFICATION_URI;
            }

            // On API 26 and newer, sound and vibration come from the channel, so the builder's
            // setSound and setVibrate only matter on older devices.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "NEW_MESSAGES");
            notificationBuilder.setSmallIcon(getNotificationIcon(context));
            notificationBuilder.setContentTitle(notification.getTitle());
            notificationBuilder.setContentText(notification.getBody());
            notificationBuilder.setAutoCancel(/*autoCancel=*/true);
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setSound(soundUri);
            // Zero delay, buzz 1000 ms, pause 200 ms, buzz 1000 ms.
            notificationBuilder.setVibrate(new long[]{0L, 1000L, 200L, 1000L});
            // A channel id in the payload overrides NEW_MESSAGES.
            if (notification.getChannelId() != null) {
                notificationBuilder.setChannelId(notification.getChannelId());
            }
            // tagged by thread id, so a thread keeps a single notification
            manager.notify(threadId, 0, notificationBuilder.build());
        }
    }

    /**
     * This handler is called when the ralderel notification that caused the application to start is received. It
     * requests the UI for the account in the payload data according to the content of the notification payload.
     */
    private static void handleInitialNotification(final Map<String, String> data, final Context context) {
        final NotificationType type;
        try {
            type = NotificationType.valueOf(data.get("notificationType"));
        } catch (final IllegalArgumentException e) {
            Logger.warn(TAG, "Received ralderel initial notification with unknown notification type.",
                    " Type: ", data.get("notificationType"));
            return;
        }
        final String accountId = data.get("accountId");
        final UiVisibilityRequestEvent initialNotificationEvent;
        switch (type) {
            case NEW_MESSAGE:
                final String conversationId = data.get("conversationId");
                EventBus.post(context, new UiOpenConversationEvent(conversationId));
                initialNotificationEvent =
                        new UiVisibilityRequestEvent(NotificationReason.NEW_MESSAGES, accountId);
                break;
            case CALL:
                initialNotificationEvent =
                        new UiVisibilityRequestEvent(NotificationReason.INCOMING_CALL, accountId);
                break;
            default:
                Logger.warn(TAG, "(Initial) Received unknown notification type.",
                        " Type: ", type);
                return;
        }
        EventBus.post(context, initialNotificationEvent);
    }

    /**
     * Handles every ralderel notification regardless of the app state: clears message notifications without pending
     * messages and reacts to call state changes.
     *
     * @param remoteMessage the FCM notification object.
     * @param context       the app context.
     */
    private static void handleAlwaysNotification(final RemoteMessage remoteMessage, final Context context) {
        final Map<String, String> data = remoteMessage.getData();
        final String threadId = data.get("threadId");
        final NotificationType type;
        try {
            type = NotificationType.valueOf(data.get("notificationType"));
        } catch (final IllegalArgumentException e) {
            Logger.warn(TAG, "Received ralderel notification with unknown notification type.",
                    " Type: ", data.get("notificationType"));
            return;
        }
        final String accountId = data.get("accountId");
        switch (type) {
            case NEW_MESSAGE:
                cancelEmptyNotification(context, data, threadId);
                break;
            case CALL:
                handleCallState(context, data, threadId, accountId);
                break;
            default:
                Logger.warn(TAG, "(Always) Received unknown notification type.", " Type: ", type);
        }
    }

    /**
     * Only a count of exactly 0 cancels, and a missing count counts as 0. A count of 3 leaves the
     * notification, and a non-numeric count throws NumberFormatException.
     */
    private static void cancelEmptyNotification(final Context context,
                                                final Map<String, String> data,
                                                final String tag) {
        final String notificationCountValue = data.get("notificationCount");
        int notificationCount = notificationCountValue != null ? Integer.parseInt(notificationCountValue) : 0;
        if(notificationCount == 0) {
            final NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            // Tag plus id 0 matches the notify call in showMessageNotification, so only that
            // thread's notification is removed.
            manager.cancel(tag, 0);
        }
    }


    private static void handleCallState(final Context context,
                                        final Map<String, String> data,
                                        final String tag,
                                        final String accountId) {
        // No catch here; a callState outside the enum names throws IllegalArgumentException to the
        // caller.
        final CallState callState = CallState.valueOf(data.get("callState"));
        switch (callState) {
            case IDLE:
                final NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                // Uses the same thread-tag and id 0 scheme as message notifications.
                manager.cancel(tag, 0);
                break;
            case CALLING:
                final RalderelCoreApi core = RalderelCoreApi.getInstance();
                // Unlike the message notification, which is shown when the core instance is null,
                // the call request is posted only when an instance exists and its UI is hidden.
                if (core != null && !core.isUiVisible()) {
                    // request the UI for the incoming call only while it isn't visible
                    EventBus.post(context, new UiVisibilityRequestEvent(NotificationReason.INCOMING_CALL, accountId));
                }
                break;
            default:
                Logger.warn(TAG, "Received unknown call state.", " State: ", callState);
        }
    }

    /**
     * Order matters for a zero count: the foreground pass posts nothing, then the always pass
     * cancels the thread's earlier notification.
     */
    private static void dispatchNotification(final RemoteMessage remoteMessage, final Context context) {
        handleForegroundNotification(remoteMessage, context);
        handleAlwaysNotification(remoteMessage, context);
    }
}

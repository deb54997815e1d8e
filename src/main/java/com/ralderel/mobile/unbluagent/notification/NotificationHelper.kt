/*
 * Holds the app's notification channel id and notification id in one lazily created instance.
 * createNotificationChannel does nothing below Android O, which has no channels. The companion's
 * key getters supply the extra names that intents use.
 */
package com.ralderel.mobile.unbluagent.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.ralderel.mobile.unbluagent.R

/**
 * The app's own notification channel and notification, and the extras with which an intent asks
 * MainActivity for a screen.
 */
class NotificationHelper private constructor() {

    fun createNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name),
                NotificationManager.IMPORTANCE_DEFAULT)
            manager(context).createNotificationChannel(channel)
        }
    }

    fun cancelNotification(context: Context) {
        // Cancels only the notification posted under NOTIFICATION_ID.
        manager(context).cancel(NOTIFICATION_ID)
    }

    private fun manager(context: Context) =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    companion object {
        private const val CHANNEL_ID = "agent_app"
        private const val NOTIFICATION_ID = 1
        /**
         * by lazy synchronizes creation by default, so all callers share one instance.
         */
        private val instance by lazy { NotificationHelper() }

        fun getInstanceLazy() = instance

        /**
         * The extra naming the fragment class that MainActivity opens on a new intent.
         */
        fun getFragmentClassKey() = "fragment_class"

        fun getOpenChatKey() = "open_chat"
    }
}

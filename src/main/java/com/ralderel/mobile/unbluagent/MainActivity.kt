/*
 * Main screen that sets up the toolbar, the notification channel and the home fragment, then turns
 * broadcast events into calls on the fragment held as notificationListener. Two anonymous
 * receivers handle domain events and UI events. Each handler only forwards to the listener, so
 * events are dropped while no fragment implements ActivityCallbacks. Notifications reopen the
 * activity through onNewIntent, which reads a fragment class and an open-chat flag from the intent
 * and navigates there with a back-stack entry. onDestroy cancels the notification and unregisters
 * both receivers.
 */
package com.ralderel.mobile.unbluagent

import android.app.Fragment
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ralderel.mobile.unbluagent.chat.HomeFragment
import com.ralderel.mobile.unbluagent.notification.NotificationHelper
import app.RalderelEventReceiver
import app.NotificationTag
import app.event.EventReceiver

class MainActivity : BaseActivity() {
    lateinit var ralderelBroadcastReceiver: RalderelEventReceiver
    lateinit var ralderelUiBroadcastReceiver: EventReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before openFragment, because showFragment looks up
        // frame_root_layout with findViewById.
        setContentView(R.layout.activity_main)

        setSupportActionBar(findViewById<Toolbar>(R.id.main_toolbar))
        NotificationHelper.getInstanceLazy().createNotificationChannel(this)
        // No back-stack entry is added, so the home fragment is the bottom of navigation and
        // hasBackStack stays false until another fragment is pushed.
        openFragment(HomeFragment::class.java, null, false)

        ralderelBroadcastReceiver = object : RalderelEventReceiver(applicationContext) {
            override fun onUnknownEvent(intent: Intent) {
                // forward unknown events to the current fragment
                notificationListener?.onUnknownEventReceive(intent)
            }

            override fun onNotificationEvent(message: String?, account: String?, tag: NotificationTag) {
                // forward the notification to the current fragment
                notificationListener?.showMessage(message, account, tag)
            }

            override fun onApiInitialized(isInitialized: Boolean) {
                // forward the API initialization state to the current fragment
                notificationListener?.setProgressVisible(isInitialized)
            }
        }

        ralderelUiBroadcastReceiver = object : EventReceiver(applicationContext) {
            override fun onConversationChanged(data: String?) {
                // forward the changed conversation to the current fragment
                notificationListener?.applyToolbarOffset(data)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        NotificationHelper.getInstanceLazy().cancelNotification(this)
        // Both receivers registered themselves with the LocalBroadcastManager of applicationContext,
        // the context passed to their constructors, so they are unregistered there.
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(ralderelBroadcastReceiver)
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(ralderelUiBroadcastReceiver)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Only intents carrying a fragment class extra trigger navigation; other new intents are
        // ignored.
        if (intent?.hasExtra(NotificationHelper.getFragmentClassKey()) as Boolean) {
            val openChat =
                intent.getBooleanExtra(NotificationHelper.getOpenChatKey(), false)
            val args = Bundle().apply {
                putBoolean(NotificationHelper.getOpenChatKey(), openChat)
            }
            try {
                val extras = intent.getSerializableExtra(NotificationHelper.getFragmentClassKey())
                // The fragment is pushed onto the back stack, so back or up returns to the
                // previous one; if the target class is already shown, openFragment ignores it and
                // the args are not applied.
                openFragment(extras as Class<out Fragment>, args, true)
            } catch (e: ClassCastException) {
                // A value that is not a Class is logged, and navigation is skipped.
                e.printStackTrace()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The toolbar up arrow pops only when the back stack has entries; e.g. with zero entries
        // it goes to default handling, while with one entry it runs onBackPressed and consumes the
        // event.
        return if (item == null || item.itemId != android.R.id.home || !hasBackStack()) {
            super.onOptionsItemSelected(item)
        } else {
            onBackPressed()
            true
        }
    }

    override fun onResume() {
        super.onResume()
    }
}

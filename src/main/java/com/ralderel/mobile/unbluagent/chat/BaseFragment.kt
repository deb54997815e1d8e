/*
 * Base for screens hosted by the navigator activity, giving logging or empty defaults for every
 * activity and chat callback so subclasses override only what they need. onAttach requires the
 * host to be a FragmentNavigator and keeps it in callbacks for navigation. onViewCreated sets the
 * action bar up arrow and title from shouldShowUpButton and getTitle. The hosting activity turns
 * clicks on that up arrow into back navigation.
 */
package com.ralderel.mobile.unbluagent.chat

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.ralderel.mobile.unbluagent.R
import com.ralderel.mobile.unbluagent.callback.ActivityCallbacks
import com.ralderel.mobile.unbluagent.callback.ChatCallbacks
import com.ralderel.mobile.unbluagent.callback.FragmentNavigator
import app.NotificationTag

abstract class BaseFragment : Fragment(), ActivityCallbacks, ChatCallbacks {
    /**
     * Set in onAttach; other classes can read it but not write it.
     */
    var callbacks: FragmentNavigator? = null
        private set
    private val tag = BaseFragment::class.java.simpleName
    private val name = "System"

    /**
     * The default handlers only log, at error level, under the class's simple name.
     */
    override fun onUnknownEventReceive(intent: Intent) {
        Log.e(tag, "onUnknownEventReceive: $intent")
    }

    override fun applyToolbarOffset(args: String?) {
        Log.e(tag, "onOpenConversationChanged: $args")
    }

    override fun showMessage(message: String?, account: String?, tag: NotificationTag) {
        // The parameter named tag shadows the field, so the field is reached through this.
        Log.e(this.tag, "onNotification: $message, $account, $tag")
    }

    override fun setProgressVisible(visible: Boolean) {
        Log.e(tag, "onApiIsInitialized: $visible")
    }

    override fun onBackPressed(): Boolean {
        // Returning true lets the activity perform its default back handling.
        return true
    }

    override fun clearState() {

    }

    /**
     * Fragments that keep a view cache clear it here; onDestroyView of the chat screens calls it.
     */
    open fun clearViewCache() {
    }

    open fun getTitle() : String? = null

    open fun shouldShowUpButton() : Boolean = true

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        // Both overloads apply the same check, so callbacks is set whichever one the platform
        // calls; a host that is not a FragmentNavigator fails at once with
        // IllegalArgumentException.
        if (activity !is FragmentNavigator) {
            throw IllegalArgumentException("Activity does not implement FragmentCallbacks");
        }
        this.callbacks = activity
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context !is FragmentNavigator) {
            throw IllegalArgumentException("Activity does not implement FragmentCallbacks");
        }
        this.callbacks = context
    }

    override fun onCreateView(inflater: LayoutInflater?,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // Inflated without attaching, because the fragment manager adds the view to the container
        // itself.
        return inflater?.inflate(R.layout.fragment_base, container, false) ?: super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Requires the host to be an AppCompatActivity; the default getTitle returns null, so
        // subclasses override it to supply the toolbar title.
        if (shouldShowUpButton()) {
            (activity as AppCompatActivity).supportActionBar?.apply {
                setHomeButtonEnabled(true)
                setDisplayHomeAsUpEnabled(true)
                setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material)
                title = this@BaseFragment.getTitle()
            }
        }
    }
}

/*
 * Drives the login screen: the login button and the keyboard's done action both read the login and
 * password fields and pass them to authenticate. authenticate builds the account name from the
 * stored admin user and hands it, with the stored base URL and API key, to the shared AgentManager
 * instance. AgentManager reports back through a success or an error lambda: success opens
 * ChatFragment, hides the keyboard and makes the chat visible, while errors go to the log and a
 * snackbar. Views are looked up on each use with view!!, so every caller must run while the
 * fragment's view exists.
 */
package com.ralderel.mobile.unbluagent.chat

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import com.ralderel.mobile.unbluagent.R
import com.ralderel.mobile.unbluagent.callback.ChatCallbacks
import com.ralderel.mobile.unbluagent.notification.AgentManager
import com.ralderel.mobile.unbluagent.settings.AgentSettings
import java.util.Locale

class HomeFragment : BaseFragment(), ChatCallbacks {
    /**
     * Log lines are tagged with AgentManager's simple name, not this fragment's.
     */
    private val tag = AgentManager::class.java.simpleName

    /**
     * Resets the toolbar title and empties both input fields, and throws if called when the
     * fragment has no view.
     */
    override fun clearState() {
        setToolbarTitle(" Chat Agent")
        view!!.findViewById<AutoCompleteTextView>(R.id.email).text.clear()
        view!!.findViewById<EditText>(R.id.password).text.clear()
    }

    private fun setupListeners() {
        view!!.findViewById<Button>(R.id.btn_login).setOnClickListener {
            val loginId = view!!.findViewById<AutoCompleteTextView>(R.id.email).text.toString()
            val pwd = view!!.findViewById<EditText>(R.id.password).text.toString()
            authenticate(it, loginId, pwd)
        }

        // The lambda's view parameter is the password field and shadows the fragment's view, which
        // is why the field lookups below go through this@HomeFragment.
        view!!.findViewById<EditText>(R.id.password).setOnEditorActionListener { view, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val loginId = this@HomeFragment.view!!.findViewById<AutoCompleteTextView>(R.id.email).text.toString()
                val pwd = this@HomeFragment.view!!.findViewById<EditText>(R.id.password).text.toString()
                authenticate(view, loginId, pwd)
                // Returning true consumes the done action, while any other IME action returns
                // false and keeps its default handling.
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
    }

    override fun shouldShowUpButton() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // Clearing first leaves only menu_main's items, whatever the menu held before.
        menu?.clear()
        inflater?.inflate(R.menu.menu_main, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View = inflater?.inflate(R.layout.fragment_home, container, false)
            ?: super.onCreateView(inflater, container, savedInstanceState)

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_settings -> {
                // With no callbacks attached the call is skipped, yet the item still counts as
                // handled.
                callbacks?.openFragment(SettingsFragment::class.java, null, true)
                return true
            }

            else ->  return super.onOptionsItemSelected(item)
        }
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Listeners are attached here because setupListeners needs the fragment's view to exist.
        setupListeners()
    }

    private fun setToolbarTitle(title: String) {
        val activity: AppCompatActivity = activity as AppCompatActivity
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(false)
        activity.supportActionBar?.title = title
    }

    /**
     * Resolves the theme's actionBarSize attribute to pixels, or 0 if the theme lacks it, with
     * toInt dropping any fraction. The TypedArray is recycled before returning.
     */
    private fun readActionBarSize(): Int {
        val array = activity.theme.obtainStyledAttributes(intArrayOf(android.R.attr.actionBarSize))
        val value = array.getDimension(0, 0.0f)
        array.recycle()
        return value.toInt()
    }
    private fun authenticate(view: View, emailId: String, pwd: String) {
        showSnackbar(view, "Authenticating...")

        val baseURL = AgentSettings.getBaseUrl(activity)
        val apiKey = AgentSettings.getApiKey(activity)
        val mainUsername = AgentSettings.getAdminUser(activity)
        var targetUsername = emailId

        // Log in as a sub-address of the admin account: local+login@domain
        if (!mainUsername.isNullOrBlank() && mainUsername.lowercase(Locale.getDefault()) != emailId.lowercase(Locale.getDefault())){
            val localPart: String
            val domainPart: String
            if (mainUsername.lowercase(Locale.getDefault()) == "main account") {
                localPart = "demo"
                domainPart = "mail.example"
            } else {
                localPart = mainUsername.substringBefore("@")
                domainPart = mainUsername.substringAfter("@")
            }
            // Umlauts anywhere in the result are spelled out, so login jörg becomes ...+joerg@...
            targetUsername = "$localPart+$emailId@$domainPart"
                .replace("ä", "ae")
                .replace("ö", "oe")
                .replace("ü", "ue")
        }

        val onSuccess = {
            callbacks?.openFragment(ChatFragment::class.java, null, true)
            AgentSettings.hideKeyboard(activity, view)
            AgentManager.getLazyInstance().value.setChatVisibility(true, readActionBarSize(),0)
        }

        val onError = { e: String ->
            Log.e(tag, e)
            showSnackbar(view, e)
        }

        // The outcome reaches this screen only through onSuccess or onError.
        AgentManager.getLazyInstance().value.reinitialize(baseURL, apiKey, targetUsername, pwd, onSuccess, onError)
    }

    private fun showSnackbar(view: View, message: String) {
        val snack: Snackbar = Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE)
        // This duration replaces LENGTH_INDEFINITE, so the snackbar hides after 3000 ms unless
        // dismissed earlier.
        snack.setDuration(3000)
        snack.setAction("DISMISS", DismissListener)
        snack.show()
    }

    private object DismissListener: View.OnClickListener {
        override fun onClick(view: View?) {
            // Nothing to do; the action only dismisses the snackbar
        }
    }
}

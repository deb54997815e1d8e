/*
 * Shows the connection settings from R.xml.settings, with each summary showing the stored value
 * read through AgentSettings and the admin password masked. The auto-configure button checks that
 * the admin user and password are set, then sends a login request through a Volley queue. A
 * successful ConnectionSettings reply stores the returned API key and server URL. The fragment
 * listens to shared preference changes only between onResume and onPause, and every change
 * rebuilds the whole preference screen and rebinds the button. The request queue is created by the
 * first request and stopped in onDestroy.
 */
package com.ralderel.mobile.unbluagent.chat

import android.content.SharedPreferences
import android.os.Bundle
import android.preference.Preference
import android.preference.PreferenceFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Response
import com.android.volley.toolbox.Volley
import com.ralderel.mobile.unbluagent.R
import com.ralderel.mobile.unbluagent.callback.ChatCallbacks
import com.ralderel.mobile.unbluagent.customviews.ButtonPreference
import com.ralderel.mobile.unbluagent.model.ConnectionSettings
import com.ralderel.mobile.unbluagent.network.GsonRequest
import com.ralderel.mobile.unbluagent.settings.AgentSettings
import com.ralderel.mobile.unbluagent.settings.ApiEndpoints

class SettingsFragment: PreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener, ChatCallbacks {

    // one request queue for the screen's attempts, stopped with the screen
    private val requestQueue = lazy { Volley.newRequestQueue(activity) }

    /**
     * Toggles the spinner on the auto-configure ButtonPreference. The cast throws if the
     * preference with that key is missing or of another type.
     */
    private fun setAutoConfigureLoading(loading: Boolean) {
        val configButton = findPreference(getString(R.string.autoconfigure)) as ButtonPreference
        configButton.setLoading(loading)
    }

    /**
     * Returns one asterisk per character, so abc becomes *** and an empty password gives an empty
     * summary. Only the length is revealed.
     */
    private fun maskPassword(adminPassword: String): String {
        var str = ""
        for (i in 0 until adminPassword.length) {
            str += "*"
        }
        return str
    }

    /**
     * Each lookup assumes the key exists in the loaded screen, and a missing preference throws
     * when its summary is set.
     */
    private fun updateSummaries() {
        val apiKey = findPreference(getString(R.string.spref_api_key))
        val baseURL = findPreference(getString(R.string.spref_base_url))
        val adminUsername = findPreference(getString(R.string.spref_admin_user))
        val adminPassword = findPreference(getString(R.string.spref_admin_password))

        apiKey.summary = AgentSettings.getApiKey(activity)
        baseURL.summary = AgentSettings.getBaseUrl(activity)
        adminUsername.summary = AgentSettings.getAdminUser(activity)
        adminPassword.summary = maskPassword(AgentSettings.getAdminPassword(activity))
    }

    private fun attemptLogin() {
        val adminUsername = AgentSettings.getAdminUser(activity)
        val adminPassword = AgentSettings.getAdminPassword(activity)

        // Both the admin user and password must be non-empty, though whitespace alone passes this
        // check.
        if (adminUsername.length > 0 && adminPassword.isNotEmpty()) {
            sendLoginRequest(adminUsername, adminPassword)
            return
        }

        val title = getString(R.string.error)
        val text = "Email or password fields are empty!"
        val positiveButton = getString(R.string.ok)
        AgentSettings.showConfirmDialog(activity, title, text, positiveButton)
    }

    private fun sendLoginRequest(adminUsername: String, adminPassword: String) {
        // The admin credentials go to ApiEndpoints.login, and the reply is parsed into
        // ConnectionSettings.
        val endpoint = ApiEndpoints.login(adminUsername, adminPassword)
        val request = GsonRequest(endpoint, ConnectionSettings::class.java, null,
            Response.Listener<ConnectionSettings> { handleLoginResponse(it) }, Response.ErrorListener {
                // Errors stop the spinner and show the Volley error message in a dialog.
                setAutoConfigureLoading(false)
                AgentSettings.showConfirmDialog(activity, getString(R.string.error), it.message, getString(R.string.ok))
            }
        )

        // The spinner starts after queueing and is stopped on both the success and error paths.
        requestQueue.value.add(request)
        setAutoConfigureLoading(true)
    }

    private fun handleLoginResponse(response: ConnectionSettings) {
        setAutoConfigureLoading(false)

        // A null success counts as failure. On success both apiKey and ralderelServer must be
        // non-null, or the casts throw.
        if (response.success == true) {
            AgentSettings.setApiKey(activity, response.apiKey as String)
            AgentSettings.setBaseUrl(activity, response.ralderelServer as String)
            // The admin user and password are written back with their current values.
            AgentSettings.setAdminUser(activity, AgentSettings.getAdminUser(activity))
            AgentSettings.setAdminPassword(activity, AgentSettings.getAdminPassword(activity))
            // Refreshes the summaries so the new key and URL show at once.
            updateSummaries()
        } else {
            val title = getString(R.string.error)
            val text = getString(R.string.text_config_not_found)
            val positiveButton = getString(R.string.ok)
            AgentSettings.showConfirmDialog(activity, title, text, positiveButton)
        }
    }

    private fun loadPreferences() {
        // Dropping the current screen first keeps addPreferencesFromResource from appending a
        // second copy of every preference.
        preferenceScreen = null
        addPreferencesFromResource(R.xml.settings)
        updateSummaries()
        // The inflated preferences are new objects, so the click listener has to be attached
        // again.
        bindAutoConfigureButton()
    }

    private fun bindAutoConfigureButton() {
        val autoConfigure = findPreference(getString(R.string.autoconfigure))

        autoConfigure.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            attemptLogin()
            true
        }
    }

    private fun setupActionBar() {
        val activity: AppCompatActivity = activity as AppCompatActivity
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        activity.supportActionBar?.setHomeButtonEnabled(true)
        activity.supportActionBar?.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material)
        activity.supportActionBar?.title = getString(R.string.title_settings)
    }

    override fun clearState() { }

    override fun onBackPressed(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The preferences are inflated once here, and onCreateView then fills their summaries and
        // binds the button for each new view.
        addPreferencesFromResource(R.xml.settings)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        setupActionBar()
        updateSummaries()
        bindAutoConfigureButton()

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Checking isInitialized avoids creating a queue only to stop it when no request was ever
        // sent.
        if (requestQueue.isInitialized()) {
            requestQueue.value.stop()
        }
        super.onDestroy()
    }

    override fun onPause() {
        // Unregistering here keeps preference writes made while the screen is paused from
        // rebuilding it.
        preferenceManager.sharedPreferences
                .unregisterOnSharedPreferenceChangeListener(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        preferenceManager.sharedPreferences
                .registerOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?,
                                           key: String?) {
        // Any key change rebuilds the whole screen, including the writes made by
        // handleLoginResponse.
        loadPreferences()
    }
}

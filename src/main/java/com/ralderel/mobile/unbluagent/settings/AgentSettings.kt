/*
 * Every setting is one string stored under a key whose name comes from a string resource, so the
 * settings screen and this code agree through the resources. Reads turn a missing value into an
 * empty string. Writes use apply, which updates the in-memory value at once and saves it in the
 * background. The dialog helpers build AppCompat alert dialogs on the given activity, and
 * hideKeyboard closes the soft keyboard for a view's window.
 */
package com.ralderel.mobile.unbluagent.settings

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AlertDialog
import com.ralderel.mobile.unbluagent.R

/**
 * The app's settings, kept in the default SharedPreferences under the spref_* keys that the
 * settings screen edits, and the dialogs and keyboard helper the screens share.
 */
class AgentSettings {
    companion object {
        private fun preferences(context: Context): SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(context)

        /**
         * Never returns null: an absent key gives an empty string, so callers test for emptiness.
         */
        private fun get(context: Context, key: Int): String =
            preferences(context).getString(context.getString(key), null) ?: ""

        /**
         * apply returns at once, and a get right after it already sees the new value.
         */
        private fun set(context: Context, key: Int, value: String) =
            preferences(context).edit().putString(context.getString(key), value).apply()

        fun getBaseUrl(context: Context) = get(context, R.string.spref_base_url)

        fun setBaseUrl(context: Context, baseUrl: String) = set(context, R.string.spref_base_url, baseUrl)

        fun getApiKey(context: Context) = get(context, R.string.spref_api_key)

        fun setApiKey(context: Context, apiKey: String) = set(context, R.string.spref_api_key, apiKey)

        fun getAdminUser(context: Context) = get(context, R.string.spref_admin_user)

        fun setAdminUser(context: Context, adminUser: String) = set(context, R.string.spref_admin_user, adminUser)

        fun getAdminPassword(context: Context) = get(context, R.string.spref_admin_password)

        fun setAdminPassword(context: Context, adminPassword: String) =
            set(context, R.string.spref_admin_password, adminPassword)

        fun hideKeyboard(activity: Activity, view: View) {
            val inputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // The view only supplies its window token, so any view attached to that window works.
            inputManager.hideSoftInputFromWindow(view.windowToken, 0)
        }

        /**
         * The positive button's null listener leaves the dialog's default dismissal as its only
         * action.
         */
        fun showConfirmDialog(activity: Activity, title: String, text: String?, positiveButton: String) {
            AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(positiveButton, null)
                .show()
        }

        /**
         * The positive button closes the dialog and runs the listener; cancel only closes it.
         */
        fun showConfirmDialogWithListener(activity: Activity, title: String, text: String, positiveButton: String,
                                          listener: View.OnClickListener) {
            val dialog = AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(positiveButton, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show()
            // Setting the click listener after show replaces the automatic dismissal, so dismiss
            // is called here before the listener runs.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                dialog.dismiss()
                listener.onClick(it)
            }
        }
    }
}

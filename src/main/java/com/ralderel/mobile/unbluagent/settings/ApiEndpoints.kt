/*
 * Builds the login URL by appending autoconfig/login to the server and adding the user and
 * password as encoded query parameters. The server is read on every call, so a later change to the
 * property takes effect.
 */
package com.ralderel.mobile.unbluagent.settings

import android.net.Uri

/**
 * The auto-configuration service. Its server is the system property autoconfig.server, so a run
 * points it at the server it uses.
 */
object ApiEndpoints {
    private val server: String
        get() = System.getProperty("autoconfig.server", "http://localhost:8080")

    /**
     * The URL that answers the connection settings for an admin account.
     */
    fun login(user: String, password: String): String = Uri.parse(server).buildUpon()
        .appendEncodedPath("autoconfig/login")
        .appendQueryParameter("username", user)
        .appendQueryParameter("password", password)
        .build()
        .toString()
}

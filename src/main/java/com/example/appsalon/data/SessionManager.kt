/*
 * Keeps two values in the private "session" preferences file: a missing token reads as blank and a
 * missing mode as false. The setters use apply(), so later reads see new values at once.
 */
package com.example.appsalon.data

import android.content.Context

/** The session in SharedPreferences: the Airtable token stored at login, and the connected mode. */
class SessionManager(context: Context) {

    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    var token: String
        get() = prefs.getString("token", null).orEmpty()
        set(value) = prefs.edit().putString("token", value).apply()

    var isConnectedModeEnabled: Boolean
        get() = prefs.getBoolean("connected_mode", false)
        set(value) = prefs.edit().putBoolean("connected_mode", value).apply()
}

/*
 * Wraps one private SharedPreferences file with getter and setter pairs for three boolean flags.
 * If a flag was never set, pro is off, notifications are on and auto-save is off. Each call looks
 * up the preferences by name. The setters use apply(), which updates the in-memory value at once
 * and writes to disk in the background, so an immediate getter sees the new value.
 */
package com.ixrevex.app.data

import android.content.Context
import android.content.SharedPreferences

object UserPrefs {
    private const val PREF_NAME = "ixrevex_prefs"
    private const val KEY_IS_PRO = "is_pro_user"
    private const val KEY_NOTIFICATIONS = "notifications_enabled"
    private const val KEY_AUTO_SAVE = "auto_save_enabled"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun isProUser(context: Context): Boolean =
        prefs(context).getBoolean(KEY_IS_PRO, false)

    fun setProUser(context: Context, isPro: Boolean) {
        prefs(context).edit().putBoolean(KEY_IS_PRO, isPro).apply()
    }

    fun getNotificationsEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_NOTIFICATIONS, true)

    fun setNotificationsEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_NOTIFICATIONS, enabled).apply()
    }

    fun isAutoSaveEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_AUTO_SAVE, false)

    fun setAutoSaveEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTO_SAVE, enabled).apply()
    }
}

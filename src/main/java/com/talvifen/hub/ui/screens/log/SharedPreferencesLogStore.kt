/*
 * Adapts SharedPreferences to LogPreferenceStore: a missing key reads as null, and writes are
 * saved asynchronously with apply().
 */
package com.talvifen.hub.ui.screens.log

import android.content.SharedPreferences

class SharedPreferencesLogStore(
    private val prefs: SharedPreferences,
) : LogPreferenceStore {
    override fun getString(key: String): String? = prefs.getString(key, null)

    override fun putString(key: String, value: String?) {
        prefs.edit().apply {
            // A null value removes the key, so a later getString returns null again.
            if (value == null) remove(key) else putString(key, value)
        }.apply()
    }
}

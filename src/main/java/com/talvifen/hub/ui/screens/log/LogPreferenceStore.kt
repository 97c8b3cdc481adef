package com.talvifen.hub.ui.screens.log

/**
 * Log-scope preference port, so the storage behind the remembered log settings
 * stays swappable.
 */
interface LogPreferenceStore {
    /**
     * Null means nothing is stored under the key, so callers must supply their own default.
     */
    fun getString(key: String): String?
    fun putString(key: String, value: String?)
}

package com.talvifen.hub.ui.screens.about

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Default delay before a simulated update check resolves. */
internal const val DEFAULT_CHECK_DELAY_MS = 900L

/**
 * Pure-logic update checker for the About page. [checkUpdates] shows
 * "Checking" for [checkDelayMs], then flips to "UpToDate" or "Failed"
 * depending on [isOnline]; no network request is made. Injecting [isOnline]
 * lets a test force both outcomes.
 */
internal class AboutState(
    private val scope: CoroutineScope,
    private val isOnline: () -> Boolean,
    private val checkDelayMs: Long = DEFAULT_CHECK_DELAY_MS,
) {
    /**
     * Starts Idle until checkUpdates is first called.
     */
    private val _update = MutableStateFlow<AboutUpdateState>(AboutUpdateState.Idle)
    val update: StateFlow<AboutUpdateState> = _update.asStateFlow()

    /** No-op (no re-check) if already [AboutUpdateState.Checking]. */
    fun checkUpdates() {
        // This guard stops a second coroutine while one is pending, so repeated taps don't stack.
        // UpToDate and Failed can be checked again.
        if (_update.value == AboutUpdateState.Checking) return
        _update.value = AboutUpdateState.Checking
        scope.launch {
            delay(checkDelayMs)
            // isOnline runs after the delay, so the result reflects connectivity when the check
            // resolves.
            _update.value = if (isOnline()) AboutUpdateState.UpToDate else AboutUpdateState.Failed
        }
    }
}

/**
 * Android connectivity check: true when the active network has validated
 * internet access.
 */
internal fun defaultOnline(context: Context): Boolean {
    return try {
        // With no ConnectivityManager there is nothing to check, so it reports online.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return true
        // No active network, or no capabilities for it, counts as offline.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        // INTERNET alone isn't enough; an unvalidated network, such as a captive portal, counts as
        // offline.
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    } catch (_: SecurityException) {
        true // can't tell — assume online
    }
}

/*
 * Checks AboutState's update check on the virtual clock of runTest, and defaultOnline's reading of
 * the active network through Robolectric shadows. AboutState takes the test scope and a lambda it
 * calls for online status, so flipping a local var changes the outcome of the next check.
 */
package com.talvifen.hub.ui.screens.about

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class AboutStateTest {
    @Test
    fun checkResolvesOnceAfterTheDelayFromConnectivityThen() = runTest {
        var online = false
        val state = AboutState(this, { online })
        state.checkUpdates()
        assertEquals(AboutUpdateState.Checking, state.update.value)
        // A second tap at 500 ms, while the first check is still running, is ignored. The first
        // result is in by 901 ms, and it is Failed because online was false.
        advanceTimeBy(500)
        state.checkUpdates()
        advanceTimeBy(401)
        runCurrent()
        assertEquals(AboutUpdateState.Failed, state.update.value)
        // The tap at 500 ms started no second check that would resolve later.
        online = true
        advanceTimeBy(1000)
        assertEquals(AboutUpdateState.Failed, state.update.value)
        state.checkUpdates()
        // Once a result is shown, a new tap starts a fresh check that reads online again.
        advanceTimeBy(901)
        assertEquals(AboutUpdateState.UpToDate, state.update.value)
    }

    @Test
    fun onlineNeedsAValidatedActiveNetwork() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(network, caps)
        // INTERNET alone gives false; VALIDATED is also needed. With no active network the result
        // is false even though the capabilities are still set.
        assertFalse(defaultOnline(context))
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(network, caps)
        assertTrue(defaultOnline(context))
        shadowOf(cm).setActiveNetworkInfo(null)
        assertFalse(defaultOnline(context))
    }
}

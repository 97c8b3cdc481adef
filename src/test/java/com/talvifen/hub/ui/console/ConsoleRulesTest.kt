/*
 * Tests the console's rule functions (powerAllOn, requestAllOff with powerAllOff, and rescan) and
 * SampleBuffer.readWave directly against a DeviceManager and a TagDatabase, without an activity.
 * Every feedback string passed in is recorded in order. In patterns such as "on %1" the count is
 * filled in, so the list shows both how many channels changed and which message was chosen. Rescan
 * runs on a TestScope with a StandardTestDispatcher, so its wait is crossed only when
 * advanceTimeBy says so.
 */
package com.talvifen.hub.ui.screens.console

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.talvifen.hub.core.Channel
import com.talvifen.hub.core.Device
import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.core.SampleBuffer
import com.talvifen.hub.core.TagDatabase
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Compose state holders (the confirm count and flag) need the Android runtime.
@RunWith(RobolectricTestRunner::class)
class ConsoleRulesTest {
    private val devices = DeviceManager()
    private val tags = TagDatabase()
    private val feedback = mutableListOf<String>()

    /**
     * Registers a device with its online and interlock flags, then gives the tag store its
     * channels.
     */
    private fun hub(id: String, online: Boolean = true, interlock: Boolean = false, vararg chs: Channel) {
        devices.registerDevice(Device(id, online = online, interlockEnabled = interlock))
        tags.setChannels(id, chs.toList())
    }

    @Test
    fun powerAllOnSkipsOfflineAndInterlockedDevicesAndOfflineChannels() {
        hub("A", chs = arrayOf(Channel("CH1"), Channel("CH2", online = false), Channel("CH3", powerOn = true)))
        hub("B", chs = arrayOf(Channel("CH1")))
        tags.setInterlockEnabled("B", true)
        hub("C", interlock = true, chs = arrayOf(Channel("CH1")))
        hub("D", online = false, chs = arrayOf(Channel("CH1")))
        // Only A's CH1 qualifies. A's CH2 is offline and CH3 is already on; B is interlocked
        // through the tag store, C through its Device, and D is offline. The count is therefore 1.
        powerAllOn(devices, tags, { feedback += it }, "on %1", "none")
        assertTrue(tags.isChannelOn("A", "CH1"))
        assertFalse(tags.isChannelOn("A", "CH2"))
        assertFalse(tags.isChannelOn("B", "CH1") || tags.isChannelOn("C", "CH1") || tags.isChannelOn("D", "CH1"))
        // The second call finds nothing left to switch and reports the "none" message.
        powerAllOn(devices, tags, { feedback += it }, "on %1", "none")
        assertEquals(listOf("on 1", "none"), feedback)
    }

    @Test
    fun allOffCountsAndSwitchesOnlyOnlineDevicesAfterConfirmation() {
        hub("A", chs = arrayOf(Channel("CH1", powerOn = true, dataLineOn = true), Channel("CH2", powerOn = true), Channel("CH3")))
        hub("D", online = false, chs = arrayOf(Channel("CH1", powerOn = true)))
        val count = mutableIntStateOf(0)
        val confirm = mutableStateOf(false)
        // Counts powered channels on online devices: A's CH1 and CH2 make 2, and D is skipped as
        // offline.
        requestAllOff(devices, { feedback += it }, "none", tags, count, confirm)
        // The request only asks: nothing is switched until powerAllOff runs.
        assertEquals(2, count.intValue)
        assertTrue(confirm.value && tags.isChannelOn("A", "CH1"))
        powerAllOff(devices, tags, { feedback += it }, "off %1", "none")
        assertFalse(tags.isChannelOn("A", "CH1") || tags.isChannelOn("A", "CH2"))
        // Switching off also clears a channel's data line.
        assertFalse(tags.channels("A")[0].dataLineOn)
        // D is offline, so its channel is left on.
        assertTrue(tags.isChannelOn("D", "CH1"))
        confirm.value = false
        // With nothing left on, the request reports "none" and does not ask for confirmation.
        requestAllOff(devices, { feedback += it }, "none", tags, count, confirm)
        assertFalse(confirm.value)
        assertEquals(listOf("off 2", "none"), feedback)
    }

    @Test
    fun rescanReportsNotFoundOnlyWhenStillNoDeviceAfterTheWait() {
        val scope = TestScope(StandardTestDispatcher())
        val scanning = mutableStateOf(false)
        var scans = 0
        scope.backgroundScope.launch { devices.deviceListChanged.collect { scans++ } }
        // Lets the collector subscribe before the rescan, so its emission is counted.
        scope.runCurrent()
        rescan({ feedback += it }, "scanning", devices, scope, scanning, "not found")
        scope.runCurrent()
        assertTrue(scanning.value)
        // The rescan started exactly one scan, and scanning stays set during the wait.
        assertEquals(1, scans)
        // 1,501 ms crosses the rescan's wait, after which scanning is cleared.
        scope.advanceTimeBy(1_501)
        assertFalse(scanning.value)
        devices.registerDevice(Device("A"))
        rescan({ feedback += it }, "scanning", devices, scope, scanning, "not found")
        scope.advanceTimeBy(1_501)
        // The first rescan still finds no device and reports not found. The second finds A, so it
        // shows only its scanning message.
        assertEquals(listOf("scanning", "not found", "scanning"), feedback)
    }

    @Test
    fun readWaveKeepsTheLastTenSecondsOfTheChosenQuantity() {
        val buf = SampleBuffer()
        assertTrue(buf.readWave("A", "CH1", 10.0, true).isEmpty)
        buf.push("A", "CH1", 1, 9.0, 0.9, timeSec = 0.0)
        buf.push("A", "CH1", 2, 5.0, 0.1, timeSec = 5.0)
        buf.push("A", "CH1", 3, 4.0, 0.3, timeSec = 15.0)
        // The 10 s window ends at the latest sample, 15.0, so the sample at 0.0 drops out.
        // Voltages 5.0 and 4.0 give pp 1.0 and avg 4.5.
        val v = buf.readWave("A", "CH1", 10.0, true)
        assertEquals(listOf(5.0, 15.0), v.times)
        assertEquals(1.0, v.pp!!, 1e-9)
        assertEquals(4.5, v.avg!!, 1e-9)
        assertEquals(15.0, v.latestSec, 0.0)
        // false selects the second pushed value, the current, for the same window.
        assertEquals(listOf(0.1, 0.3), buf.readWave("A", "CH1", 10.0, false).values)
    }
}

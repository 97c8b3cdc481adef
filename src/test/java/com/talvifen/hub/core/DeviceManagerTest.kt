/*
 * Checks DeviceManager's registry and its locate blink. Registration refuses a duplicate id. An
 * identity refresh takes hardware fields from a freshly read Device but keeps the fields the user
 * set. The blink test controls time through the now field and steps one toggle at a time, through
 * a channel fed from locateToggleRequested. Between toggles it acks or moves the clock, so
 * failures can be counted toward the limit.
 */
package com.talvifen.hub.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel as KChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DeviceManagerTest {
    @Test fun registerRejectsDuplicateAndIdentityRefreshKeepsUserFields() = runTest {
        val dm = DeviceManager()
        // collected subscribes before registerDevice runs, so the first events are captured.
        val connected = collected(dm.deviceConnected)
        val listChanged = collected(dm.deviceListChanged)
        val changed = collected(dm.deviceChanged)
        assertTrue(dm.registerDevice(Device("a", name = "Bench", address = "0x01", interlockEnabled = true, networkEndpoint = "127.0.0.1:5000")))
        // A duplicate id returns false and adds no second connected or list-changed event.
        assertFalse(dm.registerDevice(Device("a", name = "other")))
        assertEquals(listOf("a"), connected)
        assertEquals(1, listChanged.size)
        assertEquals("Bench", dm.deviceById("a")!!.name)

        val ident = Device("a", serialNumber = "SN1", firmwareVersion = "1.2", hardwareVersion = "HW3", channelCount = 4,
            supportsMeasurement = true, isCdc = true, online = true)
        assertTrue(dm.refreshDeviceIdentity(ident))
        // A refresh for an unregistered id returns false and emits nothing.
        assertFalse(dm.refreshDeviceIdentity(Device("nope")))
        val d = dm.deviceById("a")!!
        assertEquals(listOf("SN1", "1.2", "HW3"), listOf(d.serialNumber, d.firmwareVersion, d.hardwareVersion))
        assertEquals(listOf("Bench", "0x01"), listOf(d.name, d.address))
        assertTrue(d.interlockEnabled)
        assertEquals("", d.networkEndpoint)       // CDC identity clears the network endpoint
        assertEquals(listOf("a"), changed)
    }

    /**
     * The manager's clock lambda reads this field while the test moves it, possibly from another
     * thread.
     */
    @Volatile private var now = 0.0

    @Test fun locateBlinkCountsFailedAcksAndTimeoutsAndStopsAtLimit() = runBlocking {
        // An ack is awaited for 3 s, and the blink stops after 3 counted failures.
        val dm = DeviceManager(clock = { now }, blinkAckTimeoutSec = 3.0, blinkMaxFailures = 3)
        dm.registerDevice(Device("a"))
        // The channel is unlimited, so the collector never suspends while forwarding a request.
        val toggles = KChannel<String>(KChannel.UNLIMITED)
        val blink = mutableListOf<Pair<String, Boolean>>()
        val events = mutableListOf<Pair<String, String>>()
        val jobs = listOf(
            launch(Dispatchers.Unconfined) { dm.locateToggleRequested.collect { toggles.send(it) } },
            launch(Dispatchers.Unconfined) { dm.locateBlinkChanged.collect { synchronized(blink) { blink += it } } },
            launch(Dispatchers.Unconfined) { dm.deviceEvent.collect { synchronized(events) { events += it } } },
        )
        // Each call waits up to 3 s for the next toggle request and checks that it is for "a".
        suspend fun nextToggle() = withTimeout(3000) { assertEquals("a", toggles.receive()) }
        dm.handleCommandAck("a", "locate", true, "")                  // nothing pending: a normal event
        dm.startLocateBlink("a", intervalMs = 10)
        nextToggle(); dm.handleCommandAck("a", "locate", false, "x")  // 1 failure
        nextToggle(); dm.handleCommandAck("a", "locate", true, "")    // success resets
        nextToggle(); dm.handleCommandAck("a", "locate", false, "x")  // 1
        nextToggle(); now += 3.0                                      // timeout: 2
        nextToggle()
        assertTrue(dm.isLocateBlinking("a"))
        assertTrue(toggles.isEmpty)                                   // no new toggle while one is pending
        dm.handleCommandAck("a", "locate", false, "x")                // 3 -> stop
        assertFalse(dm.isLocateBlinking("a"))
        // locateBlinkChanged fired only for start and stop. The events are the success from the
        // first ack and the interruption message on stop.
        assertEquals(listOf("a" to true, "a" to false), synchronized(blink) { blink.toList() })
        assertEquals(listOf("a" to "命令执行成功", "a" to "闪烁定位中断：设备未响应"), synchronized(events) { events.toList() })
        // A toggle left pending by a stopped blink does not hold up the next blink, and an ack
        // that comes after a stop is taken silently.
        dm.startLocateBlink("a", intervalMs = 10)
        nextToggle(); dm.stopLocateBlink()
        dm.startLocateBlink("a", intervalMs = 10)
        nextToggle(); dm.stopLocateBlink()
        dm.handleCommandAck("a", "locate", true, "")
        // The acks that arrived after stops added no events, so the count is still 2.
        assertEquals(2, synchronized(events) { events.size })
        // The manager is closed before the collectors are cancelled.
        dm.close(); jobs.forEach { it.cancel() }
    }
}

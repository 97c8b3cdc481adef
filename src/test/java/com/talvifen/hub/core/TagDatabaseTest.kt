/*
 * Checks TagDatabase's channel state and the events it emits: interlock, the data line following
 * power, online changes and the fail-safe power-off. The collected helper subscribes each flow
 * before the action, so events are caught in the order they are emitted. Each test starts from a
 * fixture where CH1 is off, CH2 is on with its data line, and CH3 is on.
 */
package com.talvifen.hub.core

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Collects [flow] from now on into a list (subscribed before the call returns). */
@OptIn(ExperimentalCoroutinesApi::class)
fun <T> TestScope.collected(flow: Flow<T>): List<T> = mutableListOf<T>().also { l ->
    backgroundScope.launch(UnconfinedTestDispatcher(testScheduler)) { flow.toList(l) }
}

class TagDatabaseTest {
    /**
     * A new database per test, so no state carries over between tests.
     */
    private fun db() = TagDatabase().apply {
        setChannels("d", listOf(Channel("CH1"), Channel("CH2", powerOn = true, dataLineOn = true), Channel("CH3", powerOn = true)))
    }

    @Test fun interlockTurnsOthersFullyOffAndReportsThemBeforeTarget() = runTest {
        val tags = db().apply { setInterlockEnabled("d", true) }
        val power = collected(tags.powerChanged)
        val tagEvs = collected(tags.tagChanged)
        tags.setPower("d", "CH1", true)
        // With interlock on, CH2 and CH3 are reported off before CH1 is reported on.
        assertEquals(listOf(PowerEv("d", "CH2", false), PowerEv("d", "CH3", false), PowerEv("d", "CH1", true)), power)
        assertEquals(listOf("CH2", "CH3", "CH1"), tagEvs.map { it.second })
        val chs = tags.channels("d")
        assertEquals(listOf(true, false, false), chs.map { it.powerOn })
        // The interlock also drops CH2's data line, not just its power.
        assertFalse(chs[1].dataLineOn)
    }

    @Test fun withoutInterlockOnlyTargetChangesAndPowerOffDropsLine() = runTest {
        val tags = db()
        val power = collected(tags.powerChanged)
        val lines = collected(tags.dataLineChanged)
        tags.setPower("d", "CH1", true)
        // Without interlock, CH2 and CH3 stay on beside CH1.
        assertEquals(listOf(true, true, true), tags.channels("d").map { it.powerOn })
        tags.setPower("d", "CH2", false)
        assertFalse(tags.channels("d")[1].dataLineOn)
        // The line follows power: asking for it on an unpowered channel stores and reports off.
        tags.setDataLine("d", "CH2", true)
        tags.setDataLine("d", "CH1", true)
        // Only two power events are recorded, CH1 on and CH2 off. setDataLine emits on the line
        // flow only.
        assertEquals(listOf(LineEv("d", "CH2", false), LineEv("d", "CH1", true)), lines)
        assertEquals(2, power.size)
    }

    @Test fun onlineAndFailSafeEvents() = runTest {
        val tags = db()
        val dev = collected(tags.deviceOnlineChanged)
        val power = collected(tags.powerChanged)
        tags.setChannelOnline("d", "CH1", false)
        // CH1 was already taken offline, so only CH2 and CH3 change, and a single device event is
        // emitted.
        tags.setDeviceOnline("d", false)          // CH2, CH3 flip
        tags.setDeviceOnline("d", false)          // nothing flips, nothing emitted
        assertEquals(listOf("d" to false), dev)
        // Only the channels that are on, CH2 and CH3, produce power-off events. CH1 was already
        // off.
        tags.powerOffAll()
        assertEquals(listOf(PowerEv("d", "CH2", false), PowerEv("d", "CH3", false)), power)
        assertFalse(tags.isChannelOn("d", "CH2"))
    }
}

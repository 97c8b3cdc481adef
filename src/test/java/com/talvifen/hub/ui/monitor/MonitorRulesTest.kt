/*
 * Tests the monitor's pure rules on a SampleBuffer: computeMonitorTick's window, per-channel
 * statistics and auto range, measuredFrameRate, and the transitions of MonitorUiState. Each case
 * uses small series, so every expected value can be checked by hand.
 */
package com.talvifen.hub.ui.screens.monitor

import com.talvifen.hub.core.Channel
import com.talvifen.hub.core.SampleBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Compose state (MonitorUiState) needs the Android runtime.
@RunWith(RobolectricTestRunner::class)
class MonitorRulesTest {
    private val chs = listOf(Channel("CH1"), Channel("CH2"), Channel("CH3"))

    @Test
    fun rawTickCoversTheLookedBackWindowOfVisibleChannelsOnly() {
        val buf = SampleBuffer()
        // CH1 has samples at 0–10 s. Voltage is 5.0 V on even seconds and 5.2 V on odd ones, and
        // current is 0.1 A and 0.3 A.
        for (t in 0..10) buf.push("A", "CH1", t.toLong(), 5.0 + (t % 2) * 0.2, 0.1 + (t % 2) * 0.2, timeSec = t.toDouble())
        // A hidden channel neither shows stats nor moves "now" or the auto range.
        buf.push("A", "CH3", 99, 100.0, 9.0, timeSec = 30.0)
        // The newest visible sample is at 10 s; a lookback of 2 s puts the right edge at 8 s, and
        // a span of 4 s gives the window 4–8 s.
        val tick = computeMonitorTick(buf, "A", chs, setOf("CH3"), spanSec = 4.0, lookbackSec = 2.0, divisionsY = 4, centerOnMean = true)
        assertFalse(tick.isBucket)
        assertEquals(8.0, tick.rightSec, 1e-9)
        // Stats cover every visible channel, even one with no samples, and skip the hidden CH3.
        assertEquals(listOf("CH1", "CH2"), tick.stats.map { it.channelId })
        val s = tick.stats[0]
        // Window 4..8 s: 5.0, 5.2, 5.0, 5.2, 5.0 V.
        assertEquals(0.2, s.voltagePp!!, 1e-9)
        // (5.0 + 5.2 + 5.0 + 5.2 + 5.0) / 5 = 5.08.
        assertEquals(5.08, s.voltageAv!!, 1e-9)
        // (0.1 + 0.3 + 0.1 + 0.3 + 0.1) / 5 = 0.18.
        assertEquals(0.18, s.currentAv!!, 1e-9)
        assertNull(tick.stats[1].voltagePp)
        // The empty CH2 must not pull the minimum to 0: the centred range spans only 5.0..5.2 V.
        assertEquals(0.12 * 2 * AUTO_HEADROOM / 4, tick.targetVoltage!!, 1e-9)
        assertEquals(5.08, tick.meanVoltage, 1e-9)
    }

    @Test
    fun spanBeyondTheRawRingReadsBuckets() {
        // The raw ring keeps only 5 samples, while the 20 samples pushed have voltage equal to
        // their second.
        val buf = SampleBuffer(capacity = 5)
        for (t in 0..19) buf.push("A", "CH1", t.toLong(), t.toDouble(), 0.5, timeSec = t.toDouble())
        // With no lookback the right edge is the newest sample at 19 s, and the 8 s span reaches
        // back to 11 s, past the ring.
        val tick = computeMonitorTick(buf, "A", chs.take(1), emptySet(), spanSec = 8.0, lookbackSec = 0.0, divisionsY = 4, centerOnMean = false)
        assertTrue(tick.isBucket)
        // The bucket series holds more points than the 5-sample ring.
        assertTrue(tick.bucketVoltage.getValue("CH1").buckets.size > 5)
        // Window 11..19 s, half from history buckets, half from the raw ring.
        assertEquals(8.0, tick.stats[0].voltagePp!!, 1e-9)
        assertEquals(15.0, tick.stats[0].voltageAv!!, 1e-9)
        // Not centred, the range is taken from the 19 V maximum, with headroom applied and divided
        // over 4 divisions.
        assertEquals(19.0 * AUTO_HEADROOM / 4, tick.targetVoltage!!, 1e-9)
    }

    @Test
    fun frameRateCountsDistinctTicksOfTheLastSecond() {
        val buf = SampleBuffer()
        buf.push("A", "CH1", 1, 1.0, 0.0, timeSec = 0.0)
        buf.push("A", "CH1", 2, 1.0, 0.0, timeSec = 0.5)
        buf.push("A", "CH1", 3, 1.0, 0.0, timeSec = 1.0)
        buf.push("A", "CH2", 2, 1.0, 0.0, timeSec = 0.5)
        buf.push("A", "CH2", 3, 1.0, 0.0, timeSec = 1.0)
        // The newest sample is at 1.0 s. Ticks 2 and 3 fall in the last second and count once each
        // across both channels, while tick 1, a full second old, does not count.
        assertEquals(2, measuredFrameRate(buf, "A", chs))
        // An empty buffer gives 0.
        assertEquals(0, measuredFrameRate(SampleBuffer(), "A", chs))
    }

    @Test
    fun uiStateRules() {
        val st = MonitorUiState("A", emptySet(), DEFAULT_VOLTAGE_INDEX, DEFAULT_CURRENT_INDEX, DEFAULT_TIME_INDEX, true, true, false, 0.0, 1.0, 1.0)
        // Picking a voltage step turns auto range off, and step 3 gives 0.02 V/div.
        st.selectVoltageStep(3)
        assertFalse(st.autoVoltage)
        assertEquals(0.02, st.effectiveVoltagePerDiv(), 0.0)
        // Pinching snaps to the nearest time step when the gesture ends: 1 s / 1.5 → 0.5 s.
        st.zoomTimeBase(1.5)
        st.endZoomTimeBase()
        assertEquals(0.5, st.effectiveTimePerDiv(), 0.0)
        // Lookback is clamped to the given maximum of 3 s.
        st.addLookback(5.0, 3.0)
        assertEquals(3.0, st.lookbackSec, 0.0)
        // A negative step below zero clamps lookback to 0.
        st.addLookback(-10.0, 3.0)
        assertEquals(0.0, st.lookbackSec, 0.0)
        st.toggleChannel("CH1")
        st.addLookback(1.0, 3.0)
        // Reporting the same device keeps the hidden channel and the lookback.
        st.onDeviceChanged("A")
        assertFalse(st.isVisible("CH1"))
        // A different device shows every channel again and resets lookback to 0.
        st.onDeviceChanged("B")
        assertTrue(st.isVisible("CH1"))
        assertEquals(0.0, st.lookbackSec, 0.0)
    }
}

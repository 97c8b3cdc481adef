/*
 * Checks that SampleBuffer keeps the newest samples raw per device and channel, up to its
 * capacity. Evicted samples are folded into time buckets: one-second slots that cascade into
 * minute slots. A window wider than the raw span returns those buckets followed by the raw samples
 * as points. Pushes with a session id wipe a channel when the session changes, and pushes without
 * a time take it from the clock.
 */
package com.talvifen.hub.core

import com.talvifen.hub.core.SampleBuffer.Quantity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SampleBufferTest {
    @Test fun shortWindowIsRawAndLongWindowIsEvictedBucketsPlusRaw() {
        val buf = SampleBuffer(capacity = 4)
        // With no samples yet the span is the capacity at 50 Hz: 4 × 0.02 = 0.08 s.
        assertEquals(0.08, buf.rawSpanSeconds(), 1e-9)          // 4 samples at the nominal 50 Hz
        for (i in 0 until 6) buf.push("d", "CH1", i.toLong(), voltage = i + 1.0, current = 0.1 * i, timeSec = 0.5 * i)
        // After the pushes the measured 0.5 s interval is used: 4 × 0.5 = 2.0 s.
        assertEquals(2.0, buf.rawSpanSeconds(), 1e-9)           // measured interval 0.5 s
        val raw = buf.windowSeries("d", "CH1", Quantity.Voltage, 2.0)
        assertTrue(raw.isRaw)
        // Six pushes into capacity 4 keep ticks 2–5. Ticks 0 and 1 were evicted.
        assertEquals(listOf(2L, 3L, 4L, 5L), raw.raw.map { it.tick })

        // The two evicted samples (t 0.0 and 0.5) share the 1 s slot at 0.0.
        val long = buf.windowSeries("d", "CH1", Quantity.Voltage, 60.0)
        // A 60 s window exceeds the 2 s raw span, so the result is buckets plus raw points.
        assertFalse(long.isRaw)
        assertEquals(HistoryPoint(0.0, 1.0, 2.0, 3.0, 2), long.buckets.first())
        // The remaining points are the four raw samples at their own times, each with max equal to
        // its voltage.
        assertEquals(listOf(1.0, 1.5, 2.0, 2.5), long.buckets.drop(1).map { it.timeSec })
        assertEquals(listOf(3.0, 4.0, 5.0, 6.0), long.buckets.drop(1).map { it.max })
        // The evicted currents are 0.0 and 0.1, which share one bucket with max 0.1.
        assertEquals(0.1, buf.history("d", "CH1", Quantity.Current).single().max, 1e-9)
    }

    @Test fun fullSecondTierCascadesIntoMinuteTierListedFirst() {
        // With capacity 1, every sample but the newest is evicted: 3661 of the 3662 pushes.
        val buf = SampleBuffer(capacity = 1)
        for (i in 0..3661) buf.push("d", "CH1", i.toLong(), 1.0, 0.0, timeSec = i.toDouble())
        // 3661 one-second buckets overflow tier 0 (3600) by 61: seconds 0..59 merge into minute
        // slot 0, second 60 into slot 60.
        val h = buf.history("d", "CH1", Quantity.Voltage)
        // 3600 second buckets plus 2 minute slots make 3602.
        assertEquals(3602, buf.bucketCount("d", "CH1"))
        assertEquals(HistoryPoint(0.0, 1.0, 1.0, 60.0, 60), h[0])
        assertEquals(listOf(60.0, 61.0), h.subList(1, 3).map { it.timeSec })
        // The last point is second 3660, the newest bucket. Sample 3661 is still raw and not part
        // of history.
        assertEquals(3660.0, h.last().timeSec, 0.0)
    }

    @Test fun sessionChangeWipesChannelAndClockGivesTimestamps() {
        var t = 100.0
        // Pushes without a time take the clock value relative to the first push: 100 gives 0.0 and
        // 100.25 gives 0.25.
        val buf = SampleBuffer(capacity = 10, clock = { t })
        buf.push("d", "CH1", 1, 5.0, 0.0, sessionId = 7)
        t = 100.25
        buf.push("d", "CH1", 2, 5.0, 0.0, sessionId = 7)
        buf.push("d", "CH2", 1, 5.0, 0.0, sessionId = 9)
        assertEquals(listOf(0.0, 0.25), buf.samples("d", "CH1").map { it.timeSec })
        // Session 8 on CH1 replaces session 7 and wipes its two samples. CH2 has its own session
        // and is not affected.
        buf.push("d", "CH1", 1, 5.0, 0.0, sessionId = 8)
        assertEquals(1, buf.rawCount("d", "CH1"))
        assertEquals(1, buf.rawCount("d", "CH2"))
        // The version advances once per push, which makes 4.
        assertEquals(4L, buf.version.value)
    }
}

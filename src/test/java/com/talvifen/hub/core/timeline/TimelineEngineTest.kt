/*
 * Runs TimelineEngine plans against a TagDatabase that has CH1 and CH2 on device d, and checks the
 * power switches the engine makes. A plan begins with start(), and awaitFinished() suspends until
 * it ends, returning a result whose reason tells how it ended. withTimeout stops a stuck engine
 * from hanging the test.
 */
package com.talvifen.hub.core.timeline

import com.talvifen.hub.core.Channel
import com.talvifen.hub.core.PowerEv
import com.talvifen.hub.core.TagDatabase
import com.talvifen.hub.core.timeline.Segment.State.Off
import com.talvifen.hub.core.timeline.Segment.State.On
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class TimelineEngineTest {
    private val tags = TagDatabase().apply { setChannels("d", listOf(Channel("CH1"), Channel("CH2"))) }
    private val engine = TimelineEngine(tags)
    /**
     * Shuts down each test's engine, including one left running.
     */
    @After fun tearDown() = engine.shutdown()

    private fun track(ch: String, vararg segs: Segment) = Track(ch, segs.toMutableList())

    @Test fun planDrivesSetPowerOnEdgesAndPowersOffAtTheEnd() = runBlocking {
        val power = Collections.synchronizedList(mutableListOf<PowerEv>())
        // The Unconfined collector subscribes before start, so even the first power edge is
        // captured.
        val col = launch(Dispatchers.Unconfined) { tags.powerChanged.collect { power += it } }
        // With a loop count of 1 the plan runs once. PowerOffAll then switches off any channel
        // still on at the end, which here is CH2.
        val plan = Plan(deviceId = "d", stop = Plan.Stop.LoopCount, loopCount = 1,
            completionPolicy = Plan.CompletionPolicy.PowerOffAll, tracks = mutableListOf(
                // Two touching On segments merge, so CH1 is switched on once.
                track("CH1", Segment(On, 0.0, 0.06), Segment(On, 0.06, 0.1), Segment(Off, 0.1, 0.2)),
                track("CH2", Segment(Off, 0.0, 0.1), Segment(On, 0.1, 0.2))))
        engine.start(plan)
        val r = withTimeout(5000) { engine.awaitFinished() }
        col.cancel()
        assertEquals("normal", r.reason)
        // Edges in time order: at 0, CH1 on and CH2 off; at 0.1, CH1 off and CH2 on; at the end,
        // CH2 off.
        assertEquals(listOf("CH1" to true, "CH2" to false, "CH1" to false, "CH2" to true, "CH2" to false),
            power.map { it.channelId to it.on })
        assertEquals(3, plan.tracks[0].segments.size)   // normalize ran on a copy: the caller's plan is left as it was
    }

    @Test fun pauseAndResumeWhileIdleDoNotBlockTheNextStart() = runBlocking {
        // Pause and resume with nothing running must leave no state that holds up the next start.
        engine.pause()
        engine.resume()
        engine.start(Plan(deviceId = "d", stop = Plan.Stop.LoopCount, loopCount = 1, tracks = mutableListOf(track("CH1", Segment(On, 0.0, 0.05)))))
        assertEquals("normal", withTimeout(5000) { engine.awaitFinished() }.reason)
    }

    @Test fun failureWithSafePowerOffSwitchesEngagedTracksOff() = runBlocking {
        engine.start(Plan(deviceId = "d", stop = Plan.Stop.Infinite, tracks = mutableListOf(track("CH1", Segment(On, 0.0, 1.0)))))
        // Polls until the On segment has switched CH1 on, so that fail() hits an engaged track.
        withTimeout(5000) { while (!tags.isChannelOn("d", "CH1")) delay(5) }
        // Without an argument, the reported reason is device_disconnect.
        engine.fail()
        assertEquals("device_disconnect", withTimeout(5000) { engine.awaitFinished() }.reason)
        assertFalse(tags.isChannelOn("d", "CH1"))
        // any other failure reason takes the same policy
        engine.start(Plan(deviceId = "d", stop = Plan.Stop.Infinite, tracks = mutableListOf(track("CH1", Segment(On, 0.0, 1.0)))))
        withTimeout(5000) { while (!tags.isChannelOn("d", "CH1")) delay(5) }
        engine.fail("sample_timeout")
        assertEquals("sample_timeout", withTimeout(5000) { engine.awaitFinished() }.reason)
        assertFalse(tags.isChannelOn("d", "CH1"))
    }
}

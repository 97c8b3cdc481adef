/*
 * Tests the pure timeline rules: TimelineUiState's editing, undo, check, run status and zoom, plus
 * plan-name validation, built-in plans and the SharedPreferences plan store. state() builds an
 * empty plan with one track per argument and then replaces each track's segments with a mutable
 * copy of the given list. spans() reduces a track to (state, start, end) triples, so whole tracks
 * can be compared at once. Most tests chain several edits on one state, so each assertion depends
 * on every step before it.
 */
package com.talvifen.hub.ui.screens.timeline

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.core.TagDatabase
import com.talvifen.hub.core.timeline.Plan
import com.talvifen.hub.core.timeline.Segment
import com.talvifen.hub.ui.AppLanguage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules of the timeline state and plan store that the tab's jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class TimelineRulesTest {
    private fun seg(on: Boolean, start: Double, end: Double) =
        Segment(if (on) Segment.State.On else Segment.State.Off, start, end)

    /**
     * The plan gets one track per list. Each list is copied into a mutable list because the edits
     * change segments in place.
     */
    private fun state(vararg tracks: List<Segment>) = TimelineUiState(
        buildTimelinePlan("", tracks.size).apply { tracks.forEachIndexed { i, s -> this.tracks[i].segments = s.toMutableList() } },
    )

    private fun spans(s: TimelineUiState, track: Int = 0) =
        s.plan.tracks[track].segments.map { Triple(it.state, it.startTime, it.endTime) }

    @Test
    fun undoKeepsTheLastFiftyEditsAndRestoresEachPlan() {
        val s = state(emptyList())
        // Sixty one-second inserts alternate On and Off, so neighbours never merge and each insert
        // adds exactly one segment.
        repeat(60) { s.insertSegment(0, if (it % 2 == 0) Segment.State.On else Segment.State.Off, 1.0) }
        s.undo()
        assertEquals(59, s.plan.tracks[0].segments.size)
        // One undo plus 49 more makes 50. Going from 60 segments to 10 shows the stack holds only
        // the newest 50 edits.
        repeat(49) { s.undo() }
        assertFalse(s.canUndo)
        // The ten oldest steps fell off the 50-step stack.
        assertEquals(10, s.plan.tracks[0].segments.size)
    }

    @Test
    fun edgeDragIsOneUndoStepKeepsMinimumAndNormalizesAtTheEnd() {
        // The two On segments touch at 5.0 but stay separate until something normalizes the track.
        val s = state(listOf(seg(false, 0.0, 2.0), seg(true, 2.0, 5.0), seg(true, 5.0, 8.0)))
        // Every drag between begin and end counts as one undo step. A single undo below restores
        // the state from before the gesture.
        s.beginGestureDrag()
        s.dragBoundary(0, 1, leftEdge = true, value = 1.0)
        // A target of -3.0 is clamped so segment 0 keeps 0.1 s, which puts the boundary at 0.1.
        s.dragBoundary(0, 1, leftEdge = true, value = -3.0)
        // The previous segment keeps at least one snap step (0.1 s).
        assertEquals(0.1, s.plan.tracks[0].segments[1].startTime, 1e-9)
        // Dragging the first segment's left edge leaves the plan starting at 0.0.
        s.dragBoundary(0, 0, leftEdge = true, value = 4.0)
        assertEquals(0.0, s.plan.tracks[0].segments[0].startTime, 1e-9)
        s.endGestureDrag()
        // Touching On segments merge once the gesture ends.
        assertEquals(listOf(Triple(Segment.State.Off, 0.0, 0.1), Triple(Segment.State.On, 0.1, 8.0)), spans(s))
        s.undo()
        assertEquals(listOf(2.0, 5.0, 8.0), s.plan.tracks[0].segments.map { it.endTime })
        assertFalse(s.canUndo)
    }

    @Test
    fun insertAppendsSnappedAndRemoveLetsTheNeighbourAbsorbTheGap() {
        val s = state(emptyList(), emptyList())
        // The durations snap to 0.1 s steps: 0.04 gives 0.0–0.1, and 2.26 gives 2.3 s, so 0.1–2.4.
        // The two 1.0 s inserts follow at 2.4–3.4 and 3.4–4.4.
        s.insertSegment(1, Segment.State.On, 0.04)
        s.insertSegment(1, Segment.State.Off, 2.26)
        s.insertSegment(1, Segment.State.On, 1.0)
        s.insertSegment(1, Segment.State.Off, 1.0)
        // Rounds to hundredths so sums of snapped doubles compare equal.
        fun rounded() = spans(s, 1).map { Triple(it.first, Math.round(it.second * 100) / 100.0, Math.round(it.third * 100) / 100.0) }
        assertEquals(listOf(Triple(Segment.State.On, 0.0, 0.1), Triple(Segment.State.Off, 0.1, 2.4),
            Triple(Segment.State.On, 2.4, 3.4), Triple(Segment.State.Off, 3.4, 4.4)), rounded())
        // The last insert is selected: track 1, segment 3.
        assertEquals(1 to 3, s.selTrack to s.selSegment)
        // The previous Off segment stretches over the removed span and merges with the next Off.
        s.removeSegment(1, 2)
        assertEquals(listOf(Triple(Segment.State.On, 0.0, 0.1), Triple(Segment.State.Off, 0.1, 4.4)), rounded())
        // When the first segment is removed, the next one takes over the start at exactly 0.0 and
        // the selection is cleared.
        s.removeSegment(1, 0)
        assertEquals(0.0, s.plan.tracks[1].segments.single().startTime, 0.0)
        assertFalse(s.hasSelection)
    }

    @Test
    fun detailsEditsMoveTheSharedBoundaryAndFirstStartStaysFixed() {
        val s = state(listOf(seg(true, 0.0, 2.0), seg(false, 2.0, 6.0)))
        // Setting the first segment's start is ignored. It stays at 0.0.
        s.setSegmentStart(0, 0, 1.0)
        assertEquals(0.0, s.plan.tracks[0].segments[0].startTime, 0.0)
        // A 3.0 s duration moves the end and the next segment's start together, from 2.0 to 3.0.
        s.setSegmentDuration(0, 0, 3.0)
        assertEquals(3.0 to 3.0, s.plan.tracks[0].segments[0].endTime to s.plan.tracks[0].segments[1].startTime)
        // Moving the last segment's end from 6.0 to 9.0 extends the plan length to 9.0.
        s.setSegmentEnd(0, 1, 9.0)
        assertEquals(9.0, s.plan.planLength(), 0.0)
        s.setSegmentState(0, 1, true)
        // Two touching On segments become one.
        assertEquals(listOf(Triple(Segment.State.On, 0.0, 9.0)), spans(s))
    }

    @Test
    fun planNamesNeedTwoToSixteenCharactersNoBuiltInNameAndConfirmedOverwrite() {
        // After trimming, " a " has one character and the 17-character name is too long. Both are
        // reported as Empty.
        assertEquals(PlanNameError.Empty, planNameError(" a ", emptyList(), false))
        assertEquals(PlanNameError.Empty, planNameError("x".repeat(17), emptyList(), false))
        // Built-in names are rejected in both languages, even with overwrite allowed and even with
        // surrounding spaces.
        val builtInZh = timelineTextFor(builtInNameKey(BuiltInPlan.ColdStart), AppLanguage.ZH)
        val builtInEn = timelineTextFor(builtInNameKey(BuiltInPlan.LongCycle), AppLanguage.EN)
        assertEquals(PlanNameError.BuiltIn, planNameError(builtInZh, emptyList(), true))
        assertEquals(PlanNameError.BuiltIn, planNameError(" $builtInEn ", emptyList(), true))
        // A trimmed name that already exists is a Duplicate unless overwrite is true, in which
        // case there is no error.
        assertEquals(PlanNameError.Duplicate, planNameError("夜间 ", listOf("夜间"), false))
        assertNull(planNameError("夜间", listOf("夜间"), true))
    }

    @Test
    fun checkListsProblemsByChannelAndLocateSelectsTheirFirstSegment() {
        // Track 0 starts at 0.0 but track 1 starts at 1.0. Checked against an empty device manager
        // and tag database, only channel 1 is reported.
        val s = state(listOf(seg(true, 0.0, 2.0)), listOf(seg(true, 1.0, 2.0)))
        val report = s.check(DeviceManager(), TagDatabase())
        assertFalse(report.valid)
        assertEquals(TimelineTab.Problems, s.activeTab)
        assertEquals(StatusTone.Error, s.statusTone)
        val problem = s.problems.single()
        assertEquals(1, problem.channelIndex)
        s.locateProblem(problem)
        assertEquals(1 to 0, s.selTrack to s.selSegment)
        // The fix assigns a deep copy of the plan instead of editing the current plan in place.
        s.plan = deepCopyPlan(s.plan).apply { tracks[1].segments[0].startTime = 0.0 }
        assertTrue(s.check(DeviceManager(), TagDatabase()).valid)
        assertEquals("TimelinePage.kf690aea7", s.statusKey)
    }

    @Test
    fun runStatusFollowsTheStopModeAndTheFinishReason() {
        val s = state(listOf(seg(true, 0.0, 10.0)))
        // TotalDuration with 30 s makes the status show "0:30.0". The loop count of 5 does not
        // enter that figure.
        s.plan = deepCopyPlan(s.plan).apply { stop = Plan.Stop.TotalDuration; duration = 30.0; loopCount = 5 }
        s.startPreview(1, "TimelinePage.k0c2eeea4")
        assertTrue(s.busy)
        assertEquals("0:30.0", s.statusArg2)
        s.plan = deepCopyPlan(s.plan).apply { stop = Plan.Stop.LoopCount; loopCount = 0 }
        // A loop count of 0 still gives one 10 s pass in runTotal.
        assertEquals(10.0, runTotal(s.plan), 0.0)
        // A device_disconnect finish ends the busy state with the Error tone. A user_stop finish
        // gives a different status key.
        s.finishRun("device_disconnect")
        assertFalse(s.busy)
        assertEquals(StatusTone.Error to "TimelinePage.k920af9e1", s.statusTone to s.statusKey)
        s.finishRun("user_stop")
        assertEquals("TimelinePage.k4425b49b", s.statusKey)
        // A zoom factor of 5 lands on 200% and a factor of 0.1 then lands on 50%, so both results
        // are clamped to that range.
        s.zoomAround(5f, 0.5f)
        assertEquals(200, s.zoomPercent)
        s.zoomAround(0.1f, 0.5f)
        assertEquals(50, s.zoomPercent)
    }

    @Test
    fun builtInPlansFillOnlyExistingChannelsAndLongCycleLoopsForever() {
        val s = state(emptyList(), emptyList())
        // Channel 7 has no track and is skipped. Channel 1 receives Off 0–2 then On 2–10.
        s.applyBuiltIn(BuiltInPlan.StaggeredPower, setOf(0, 1, 7))
        assertEquals(listOf(Triple(Segment.State.Off, 0.0, 2.0), Triple(Segment.State.On, 2.0, 10.0)), spans(s, 1))
        assertEquals(Plan.Stop.TotalDuration, s.plan.stop)
        s.applyBuiltIn(BuiltInPlan.LongCycle, setOf(0))
        assertEquals(Plan.Stop.Infinite, s.plan.stop)
    }

    @Test
    fun sharedPreferencesStoreKeepsPlansRecentAndViewPrefsAndSurvivesBadJson() {
        // Uses Robolectric's real SharedPreferences file "timeline", the same file the UI test
        // reads.
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("timeline", Context.MODE_PRIVATE)
        val store = SharedPreferencesTimelinePlanStore(prefs)
        store.saveUserPlan("早晨", listOf(seg(true, 0.0, 1.5).apply { note = "n" }, seg(false, 1.5, 3.0)))
        // Saving again under "早晨" replaces that plan: only the single Off 0–4 segment loads back,
        // and the name is listed once.
        store.saveUserPlan("早晨", listOf(seg(false, 0.0, 4.0)))
        store.saveUserPlan("晚上", listOf(seg(true, 0.0, 2.0)))
        assertEquals(setOf("早晨", "晚上"), store.userPlanNames().toSet())
        assertEquals(listOf(seg(false, 0.0, 4.0)), store.loadUserPlan("早晨"))
        assertNull(store.recentPlan())
        store.saveRecentPlan(RecentPlan(userPlanKey("晚上"), true, listOf(0, 2)))
        // A new store on the same preferences reads the recent plan back, so it is persisted
        // rather than only held in memory. userPlanKey adds the "user:" prefix.
        assertEquals(RecentPlan("user:晚上", true, listOf(0, 2)), SharedPreferencesTimelinePlanStore(prefs).recentPlan())
        store.putViewPref(PREF_ZOOM, "150")
        assertEquals("150", store.viewPref(PREF_ZOOM))
        // Corrupt JSON under "userPlans" yields no names and an empty plan instead of an
        // exception.
        prefs.edit().putString("userPlans", "{not json").commit()
        assertEquals(emptyList<String>(), store.userPlanNames())
        assertEquals(emptyList<Segment>(), store.loadUserPlan("早晨"))
    }
}

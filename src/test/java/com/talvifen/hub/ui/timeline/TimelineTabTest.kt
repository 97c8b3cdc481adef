package com.talvifen.hub.ui.timeline

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.TouchInjectionScope
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.talvifen.hub.MainActivity
import com.talvifen.hub.core.Device
import com.talvifen.hub.core.modbus.TalvifenModbus
import com.talvifen.hub.standin.StandInHub
import com.talvifen.hub.standin.StandInUsb
import com.talvifen.hub.standin.StandInUsbConnection
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The timeline tab's jobs, run from MainActivity with the stand-in hub attached over USB. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInUsbConnection::class], qualifiers = "w400dp-h900dp")
class TimelineTabTest {
    /**
     * Four channels give the tab four tracks. powered() reads this hub's coils to see what
     * actually reached the device.
     */
    val hub = StandInHub("TH-0001", channels = 4)
    private val rule = createAndroidComposeRule<MainActivity>()
    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    /**
     * The outer rule runs first, so the hub is attached before MainActivity starts.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(StandInUsb.beforeStart(hub)).around(rule)

    private val activity get() = rule.activity
    private val prefs get() = context.getSharedPreferences("timeline", Context.MODE_PRIVATE)
    /**
     * Polls up to 10 s for conditions that depend on background work such as USB polling or the
     * run engine.
     */
    private fun waitFor(what: () -> Boolean) = rule.waitUntil(10_000) { what() }
    /**
     * Uses the unmerged tree so tagged nodes inside merged semantics, such as label text, can
     * still be found.
     */
    private fun node(tag: String) = rule.onNodeWithTag(tag, useUnmergedTree = true)
    /**
     * Checks whether a tag is present without failing, for optional steps such as closing a sheet
     * that may not be open.
     */
    private fun exists(tag: String) = rule.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    private fun powered(channel: Int) = hub.store.coil(TalvifenModbus.coilPower(channel))
    private fun label(track: Int, segment: Int) = node("segment-label-$track-$segment").onChildren().onFirst()

    private fun open() {
        // The tab needs an active device, and the activity chooses one asynchronously after the
        // USB attach.
        waitFor { activity.activeIdState.value != null }
        rule.onNodeWithTag("nav-timeline").performClick()
        rule.waitForIdle()
    }

    /** Inserts a segment at the end of the selected (else the first) track; closes the details sheet. */
    private fun insert(on: Boolean, seconds: String) {
        node("timeline-insert").performClick()
        // The dialog starts in the On state, so one click switches it to Off.
        if (!on) node("insert-state").performClick()
        node("insert-duration").performTextReplacement(seconds)
        node("insert-confirm").performClick()
        rule.waitForIdle()
        // Confirming may leave the details sheet open. It is closed only if present, so later taps
        // reach the canvas.
        if (exists("sheet-close")) node("sheet-close").performClick()
    }

    /** A point of lane [track] at [time] s on the canvas (span 6 s for plans up to 5.45 s). */
    private fun SemanticsNodeInteraction.at(track: Int, time: Double, action: TouchInjectionScope.(Offset) -> Unit) {
        // Maps time linearly across the width minus 12 dp padding on each side, with 6 s spanning
        // the full width. Each lane is 36 dp tall and is hit at its middle. For example, 3.0 s
        // lands at the exact horizontal centre.
        performTouchInput {
            val pad = 12.dp.toPx()
            action(Offset(pad + (time * (width - 2 * pad) / 6.0).toFloat(), (track * 36 + 18).dp.toPx()))
        }
        // A single tap waits out the double-tap timeout.
        rule.mainClock.advanceTimeBy(400)
    }


    @Test
    fun focusedDeviceGivesTheTracksAndADeviceChangeResetsThePlan() {
        open()
        (0..3).forEach { node("rail-track-$it").assertExists() }
        insert(true, "1.0")
        node("segment-label-0-0").assertExists()
        // Registers a two-channel device directly in the activity's device manager, so it appears
        // in the toolbar's device list.
        activity.devicesState.value!!.registerDevice(Device(id = "TH-0002", name = "Bench B", channelCount = 2))
        rule.onNodeWithTag("toolbar-device").performClick()
        rule.onNodeWithText("Bench B").performClick()
        waitFor { activity.activeIdState.value == "TH-0002" }
        rule.waitForIdle()
        node("rail-track-1").assertExists()
        // After the switch there are only two tracks, and the previous segment is gone because the
        // plan was reset.
        node("rail-track-2").assertDoesNotExist()
        node("segment-label-0-0").assertDoesNotExist()
    }

    @Test
    fun headerChecksThePlanOpensTheLibraryAndTestRunsThroughTheRunDialog() {
        open()
        // Checking the empty plan opens the sheet with the problem that at least one segment is
        // needed.
        node("timeline-check").performClick()
        node("timeline-sheet").assertExists()
        rule.onNodeWithText("至少需要一个控制段", substring = true).assertExists()
        node("sheet-close").performClick()
        node("timeline-plans").performClick()
        node("plan-card-grid").assertExists()
        node("drawer-close").performClick()
        insert(true, "5.0")
        node("timeline-run").performClick()
        node("precheck-start").performClick()
        // The first segment is On, so the hub's channel 0 coil turning on shows the test run has
        // started.
        waitFor { powered(0) }
        // Pause and resume show in the status line.
        node("run-pause").performClick()
        // runCatching turns the failing assertion into false, so waitFor keeps retrying until the
        // status text matches.
        waitFor { runCatching { node("status-text").assertTextEquals("已暂停") }.isSuccess }
        node("run-resume").performClick()
        waitFor { runCatching { node("status-text").assertTextContains("试运行中", substring = true) }.isSuccess }
    }

    @Test
    fun toolbarUndoesInsertsSnapsAndZooms() {
        open()
        insert(true, "1.0")
        insert(false, "1.0")
        label(0, 1).assertExists()
        // Undo removes only the second insert. The first segment stays.
        node("timeline-undo").performClick()
        node("segment-label-0-1").assertDoesNotExist()
        node("segment-label-0-0").assertExists()
        node("timeline-snap").performClick()
        // Choosing 1.0 in the snap menu is persisted as "view.snapStep".
        rule.onNodeWithText("1.0").performClick()
        rule.waitForIdle()
        assertEquals("1.0", prefs.getString("view.snapStep", null))
        // Setting the zoom slider's progress to 150 updates the label and is persisted as
        // "view.zoomPercent".
        node("timeline-zoom").performSemanticsAction(SemanticsActions.SetProgress) { it(150f) }
        rule.waitForIdle()
        node("timeline-zoom-label").assertTextContains("150%")
        assertEquals("150", prefs.getString("view.zoomPercent", null))
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    fun railShowsTheStateAtThePlayheadTheRulerMovesItAndTheWidthIsKept() {
        open()
        insert(true, "1.0")
        insert(false, "1.0")
        // Segment 0 is On from 0 to 1 s and segment 1 is Off from 1 to 2 s. With the playhead at
        // the start, the rail shows the On label.
        node("rail-track-0").assert(hasAnyDescendant(hasText("通电")))
        // Clicks the ruler at 1.5 s, 12 dp from its top. The playhead moves into the Off segment.
        node("timeline-ruler").at(0, 1.5) { click(Offset(it.x, 12.dp.toPx())) }
        rule.waitForIdle()
        node("rail-track-0").assert(hasAnyDescendant(hasText("断电")))
        // Dragging the splitter 40 dp to the right widens the rail, and the new width is persisted
        // above 220.
        node("rail-splitter").performTouchInput { swipe(center, center + Offset(40.dp.toPx(), 0f)) }
        rule.waitForIdle()
        assertTrue(prefs.getString("view.railWidth", null)!!.toFloat() > 220f)
    }

    @Test
    fun canvasSelectsOpensDetailsOrInsertShowsTheMenuZoomsAndDragsEdges() {
        open()
        insert(true, "2.0")
        val canvas = node("timeline-canvas")
        // A single tap on a segment selects it and opens its details sheet.
        canvas.at(0, 1.0) { click(it) }
        node("details-toggle").assertExists()
        node("sheet-close").performClick()
        // A double tap opens the details with the duration field focused.
        canvas.at(0, 1.0) { doubleClick(it) }
        node("details-duration").assertIsFocused()
        node("sheet-close").performClick()
        // Lane 1 is empty, so a double tap there opens the insert dialog instead.
        canvas.at(1, 1.0) { doubleClick(it) }
        node("insert-confirm").assertExists()
        node("insert-cancel").performClick()
        // A long press opens the segment menu. Remove asks for confirmation, and undo brings the
        // segment back.
        canvas.at(0, 1.0) { longClick(it) }
        node("segment-menu-remove").performClick()
        node("remove-confirm-button").performClick()
        node("segment-label-0-0").assertDoesNotExist()
        node("timeline-undo").performClick()
        canvas.at(0, 1.0) { longClick(it) }
        node("segment-menu-adjust").performClick()
        node("details-duration").assertIsFocused()
        node("sheet-close").performClick()
        label(0, 0).assertTextContains("2.0 s", substring = true)
        // Dragging the right edge 60 dp changes the duration away from 2.0 s, and undo restores
        // it.
        node("edge-right-0-0").performTouchInput { swipe(center, center + Offset(60.dp.toPx(), 0f)) }
        rule.waitForIdle()
        val dragged = label(0, 0).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
        assertFalse(dragged, dragged.contains("2.0 s"))
        node("timeline-undo").performClick()
        label(0, 0).assertTextContains("2.0 s", substring = true)
        // The fingers move apart from 20 px to 120 px on each side of centre. The zoom label must
        // no longer read 100%.
        canvas.performTouchInput { pinch(center - Offset(20f, 0f), center - Offset(120f, 0f), center + Offset(20f, 0f), center + Offset(120f, 0f)) }
        rule.waitForIdle()
        assertTrue(node("timeline-zoom-label").fetchSemanticsNode().config[SemanticsProperties.Text].joinToString() != "100%")
    }

    @Test
    fun insertDialogDetailsEditsAndRemoveWithConfirmation() {
        open()
        // The insert dialog is used directly rather than through insert(), so the details sheet
        // stays open after confirm.
        node("timeline-insert").performClick()
        node("insert-state").performClick()
        node("insert-duration").performTextReplacement("1.5")
        node("insert-confirm").performClick()
        // The new Off 1.5 s segment is shown. The toggle then makes it On, and its duration
        // becomes 2.5 s.
        label(0, 0).assertTextContains("断电 · 1.5 s", substring = true)
        node("details-toggle").performClick()
        node("details-duration").performTextReplacement("2.5")
        node("details-note").performTextReplacement("预热")
        node("sheet-close").performClick()
        label(0, 0).assertTextContains("通电 · 2.5 s", substring = true)
        insert(false, "1.0")
        rule.onNodeWithText("断电 · 1.0 s", substring = true).assertExists()
        // 3.3 s falls inside the second segment, which runs from 2.5 to 3.5 s.
        node("timeline-canvas").at(0, 3.3) { click(it) }
        node("details-by-end").performClick()
        // Setting the end to 4.0 makes the second segment run from 2.5 to 4.0 s.
        node("details-end").performTextReplacement("4.0")
        // Moving back to the previous segment shows the note "预热" that was entered earlier.
        node("detail-prev").performClick()
        node("details-note").assertTextContains("预热")
        node("details-more").performClick()
        // Removing the first segment, On 0–2.5 s, lets the Off segment take its span. The result
        // is one Off segment of 4.0 s.
        rule.onNodeWithText("Remove").performClick()
        node("remove-confirm-button").performClick()
        rule.waitForIdle()
        label(0, 0).assertTextContains("断电 · 4.0 s", substring = true)
    }

    @Test
    fun planLibraryAppliesBuiltInsSavesWithNameRulesAndAppliesMyPlans() {
        open()
        node("timeline-plans").performClick()
        node("plan-card-ColdStart").performClick()
        node("drawer-apply").performClick()
        label(0, 1).assertTextContains("通电 · 5.0 s", substring = true)
        // Applying a built-in records its key in the "recentPlan" JSON.
        assertEquals("builtin:ColdStart", JSONObject(prefs.getString("recentPlan", null)!!).getString("planKey"))
        node("timeline-plans").performClick()
        node("drawer-save").performClick()
        // A built-in plan's name is refused, and a one-character name gets the 2–16 length error.
        node("save-name").performTextReplacement("设备冷启动")
        node("save-confirm").performClick()
        node("save-error").assertTextContains("「设备冷启动」是内置方案名称", substring = true)
        node("save-name").performTextReplacement("早")
        node("save-confirm").performClick()
        node("save-error").assertTextContains("2–16", substring = true)
        node("save-name").performTextReplacement("早晨")
        node("save-confirm").performClick()
        rule.waitForIdle()
        // A valid name is saved into the "userPlans" JSON object.
        assertTrue(JSONObject(prefs.getString("userPlans", null)!!).has("早晨"))
        node("drawer-save").performClick()
        node("save-name").performTextReplacement("早晨")
        node("save-confirm").performClick()
        // Saving under an existing name asks for overwrite confirmation. Confirming closes the
        // name dialog.
        node("save-overwrite").performClick()
        node("save-name").assertDoesNotExist()
        node("user-plan-apply-0").performScrollTo().performClick()
        // Applying the saved plan fills track 3 as well, and the recent plan key switches to
        // "user:早晨".
        label(3, 1).assertTextContains("通电 · 5.0 s", substring = true)
        assertEquals("user:早晨", JSONObject(prefs.getString("recentPlan", null)!!).getString("planKey"))
    }

    @Test
    @Config(qualifiers = "w800dp-h1200dp")
    fun runDialogDrivesTheCoilsShowsProgressPausesStopsAndADisconnectEndsTheRun() {
        open()
        // The engine exposes its state and finish report, which the waits below poll.
        val engine = activity.timelineEngineState.value!!
        val id = activity.activeIdState.value!!
        insert(true, "0.5")
        insert(false, "0.5")
        node("timeline-run").performClick()
        // An endless loop keeps the run going until it is paused, stopped or cut off.
        node("loop-infinite").performClick()
        node("precheck-start").performClick()
        waitFor { powered(0) }
        waitFor { exists("status-progress") }
        node("run-pause").performClick()
        waitFor { engine.state.value == "paused" }
        node("run-resume").performClick()
        waitFor { engine.state.value == "running" }
        node("workbench-tab-preview").performClick()
        waitFor { exists("preview-row-1") }
        node("sheet-close").performClick()
        node("run-stop").performClick()
        waitFor { engine.report.value?.reason == "user_stop" }
        // Count 1 with power-off at the end: the hub's coil is off after the single pass.
        node("timeline-run").performClick()
        node("loop-count").performClick()
        node("completion-off").performClick()
        node("precheck-start").performClick()
        waitFor { engine.report.value?.reason == "normal" }
        waitFor { !powered(0) }
        // A disconnect during an endless run ends it; SafePowerOff switches the channel off.
        node("timeline-run").performClick()
        node("loop-infinite").performClick()
        node("precheck-start").performClick()
        // Waits until the app's tag database also shows channel 0 on, so the disconnect hits a run
        // that is already powering.
        waitFor { activity.tagsState.value!!.channels(id)[0].powerOn }
        activity.devicesState.value!!.setDeviceOnline(id, false)
        waitFor { engine.report.value?.reason == "device_disconnect" }
        // A status poll already under way may show the coil on once more before the next one.
        waitFor { !powered(0) && !activity.tagsState.value!!.channels(id)[0].powerOn }
        rule.onNodeWithText("试运行失败 · 设备掉线").assertExists()
    }

    @Test
    fun backClosesTheTopmostOverlay() {
        // Back closes only the topmost overlay. The save dialog goes first, then the plan drawer,
        // and the page remains.
        open()
        node("timeline-plans").performClick()
        node("drawer-save").performClick()
        Espresso.pressBack()
        rule.waitForIdle()
        node("save-name").assertDoesNotExist()
        node("drawer-save").assertExists()
        Espresso.pressBack()
        rule.waitForIdle()
        node("drawer-save").assertDoesNotExist()
        node("timeline-page").assertExists()
    }
}

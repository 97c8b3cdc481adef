/*
 * Drives the schedule tab of MainActivity against a StandInHub on USB. Tests add plans directly
 * through the activity's scheduler or through the plan dialog. They then check the scheduler's
 * tasks, missed count and records, the hub's power coils, and the rows, inspector, banners and
 * dialogs on screen. start waits until the hub is online with all four channels before opening the
 * tab, and tapRow moves the compose clock past the double-tap wait so a tap counts as one. One
 * test recreates the activity, so the getters read the current activity's state each time.
 */
package com.talvifen.hub.ui.schedule

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertContentDescriptionContains
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.semantics.SemanticsActions
import com.talvifen.hub.MainActivity
import com.talvifen.hub.core.modbus.TalvifenModbus as M
import com.talvifen.hub.core.scheduler.ScheduledTask
import com.talvifen.hub.core.scheduler.TaskAction
import com.talvifen.hub.core.scheduler.TaskType
import com.talvifen.hub.standin.StandInHub
import com.talvifen.hub.standin.StandInUsb
import com.talvifen.hub.standin.StandInUsbConnection
import java.io.File
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The jobs of the schedule tab, run from MainActivity with the stand-in hub attached over USB. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInUsbConnection::class], qualifiers = "w1280dp-h800dp")
class ScheduleJobsTest {
    /**
     * ID is used both for the hub and for every plan's deviceId.
     */
    private val hub = StandInHub(ID, channels = 4)
    private val rule = createAndroidComposeRule<MainActivity>()

    // The hub is plugged in before the activity starts and scans USB.
    @get:Rule val chain: RuleChain = RuleChain
        .outerRule(object : ExternalResource() { override fun before() { StandInUsb.install(hub) } })
        .around(rule)
    private val activity get() = rule.activity
    /**
     * Read on every use, so after recreate they return the new activity's scheduler and tags.
     */
    private val scheduler get() = activity.schedulerState.value!!
    private val tags get() = activity.tagsState.value!!

    /** Waits for the hub and opens the schedule tab. */
    private fun start() {
        // Plans need the device online and all four channel tags loaded, or they would have no
        // channel to act on.
        until { activity.devicesState.value?.deviceById(ID)?.online == true && tags.channels(ID).size == 4 }
        rule.onNodeWithTag("nav-schedule").performClick()
        // Lets the tab finish composing before the test looks for its nodes.
        rule.waitForIdle()
    }

    /**
     * Fails the test if the condition is still false after the given time, 10 s by default.
     */
    private fun until(ms: Long = 10_000, condition: () -> Boolean) = rule.waitUntil(ms, condition)

    /**
     * A periodic plan that turns the channel on now and cycles 60 s on, 60 s off; the channel
     * defaults to CH1.
     */
    private fun periodic(id: String, channel: String = "CH1") = ScheduledTask(
        id = id, type = TaskType.Periodic, deviceId = ID, channelId = channel, action = TaskAction.On,
        dateTime = LocalDateTime.now(), onSeconds = 60.0, offSeconds = 60.0,
    )

    /**
     * Channel indices are zero-based: coil(0) is CH1 and coil(1) is CH2.
     */
    private fun coil(channel: Int) = hub.store.coil(M.coilPower(channel))

    /**
     * single() fails if the id is missing or appears twice.
     */
    private fun task(id: String) = scheduler.tasks().single { it.id == id }

    // Rows and cards also take double taps, so a single tap lands once the double-tap time is over.
    private fun tapRow(id: String) {
        rule.onNodeWithTag("task-row-$id").performClick()
        // The main clock is moved forward by 1 s.
        rule.mainClock.advanceTimeBy(1_000)
    }

    /**
     * Restricted to nodes inside a dialog, so the confirm button is picked and not other nodes
     * with the same text.
     */
    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    @Test
    fun taskListShowsPlansAndTakesSelectDoubleTapAndKeys() {
        start()
        scheduler.addTask(periodic("t1"))
        // Waits until exactly one row for the plan exists.
        rule.waitUntilExactlyOneExists(hasTestTag("task-row-t1"), 10_000)
        val row = rule.onNodeWithTag("task-row-t1")
        // The row's description holds the device and channel and the periodic type label.
        row.assertContentDescriptionContains("$ID · CH1", substring = true)
            .assertContentDescriptionContains("循环", substring = true)
        tapRow("t1")
        // A single tap selects the row, and the inspector shows its plan.
        rule.onNodeWithTag("inspector-plan").assertTextContains("$ID · CH1")
        row.performSemanticsAction(SemanticsActions.RequestFocus)
        // Once the row has focus, Space pauses the plan.
        row.performKeyInput { pressKey(Key.Spacebar) }
        until { task("t1").state == "paused" }
        // Enter opens the edit dialog.
        row.performKeyInput { pressKey(Key.Enter) }
        rule.onNodeWithText("编辑计划").assertExists()
        rule.onNodeWithTag("dialog-cancel").performClick()
        rule.onNodeWithTag("plan-dialog").assertDoesNotExist()
        // A double tap also opens the edit dialog.
        row.performTouchInput { doubleClick() }
        rule.onNodeWithText("编辑计划").assertExists()
    }

    @Test
    fun newPlanDialogAddsPlansRejectsAConflictAndLocatesIt() {
        start()
        rule.onNodeWithTag("new-plan").performClick()
        rule.onNodeWithTag("plan-type-Periodic").performClick().assertIsSelected()
        rule.onNodeWithTag("plan-on-seconds").performTextReplacement("2.5")
        rule.onNodeWithTag("plan-off-seconds").performTextReplacement("60")
        rule.onNodeWithTag("plan-repeat").performTextReplacement("3")
        // The rule preview states on time, off time and repeat count as entered.
        rule.onNodeWithTag("plan-rule").assertTextContains("通电 2.5 秒 → 断电 60 秒，重复 3 次")
        rule.onNodeWithTag("dialog-submit").performClick()
        rule.onNodeWithTag("plan-dialog").assertDoesNotExist()
        val saved = scheduler.tasks().single()
        // The dialog saves the type, the default channel CH1 and the repeat count.
        assertEquals(listOf(TaskType.Periodic, "CH1", 3), listOf(saved.type, saved.channelId, saved.repeatCount))
        assertEquals(2.5, saved.onSeconds, 0.0)

        // Same channel again: refused with the conflict, which the table then selects.
        rule.onNodeWithTag("new-plan").performClick()
        // The dialog starts again from its defaults, and only the action is changed to Off.
        rule.onNodeWithTag("plan-action-Off").performClick()
        rule.onNodeWithTag("dialog-submit").performClick()
        // The plan is for CH1 again, so submitting reports a time conflict.
        rule.onNodeWithText("时间冲突").assertExists()
        // Locating the conflict selects the clashing plan in the main table.
        rule.onNodeWithTag("plan-locate-conflict").performClick()
        rule.onNodeWithText("已在主表格中选中冲突计划。").assertExists()
        rule.onNodeWithTag("plan-channel").performClick()
        rule.onNodeWithText("$ID · CH2").performClick()
        // On CH2 the plan has no conflict and is saved.
        rule.onNodeWithTag("dialog-submit").performClick()
        rule.onNodeWithTag("plan-dialog").assertDoesNotExist()
        val once = scheduler.tasks().single { it.channelId == "CH2" }
        // The second plan was saved as a one-off plan with action Off.
        assertEquals(TaskType.Once to TaskAction.Off, once.type to once.action)
    }

    @Test
    fun deletePauseResumeOneAndAllReachTheHub() {
        start()
        scheduler.addTask(periodic("p"))
        scheduler.addTask(periodic("q", "CH2"))
        // Both periodic plans start in their on phase, so both coils are set.
        until { coil(0) && coil(1) }
        tapRow("p")
        rule.onNodeWithTag("inspector-toggle").performClick()
        // A periodic pause switches the channel off at the hub.
        until { task("p").state == "paused" && !coil(0) }
        // The batch button offers to pause all while any plan is active, and to resume all once
        // every plan is paused.
        rule.onNodeWithTag("summary-batch").assertTextContains("暂停全部").performClick()
        until { scheduler.tasks().all { it.state == "paused" } && !coil(1) }
        rule.onNodeWithTag("summary-batch").assertTextContains("恢复全部").performClick()
        // Resuming turns both channels back on.
        until { scheduler.tasks().all { it.state == "active" } && coil(0) && coil(1) }
        // "p" is still selected from the tap above, so it is the one deleted.
        rule.onNodeWithTag("inspector-delete").performClick()
        inDialog("删除").performClick()
        until { scheduler.tasks().map { it.id } == listOf("q") }
    }

    @Test
    fun aDuePlanSwitchesTheHubAndAnOfflineDevicePausesItsPlans() {
        start()
        scheduler.addTask(periodic("p"))
        // The plan runs: the hub's coil and the local channel state both show on.
        until { coil(0) && tags.isChannelOn(ID, "CH1") }
        hub.silent = true
        // With the hub silent the device drops offline, which pauses its plans; this can take up
        // to 20 s.
        until(20_000) { task("p").autoPausedByOffline }
        // The automatic pause also disables the plan.
        assertFalse(task("p").enabled)
        rule.onNodeWithTag("task-row-p").assertContentDescriptionContains("离线暂停", substring = true)
    }

    @Test
    fun missedRunsBannerAndRunRecordsWithClear() {
        start()
        // A one-off plan two minutes late is counted as missed, not run.
        scheduler.addTask(periodic("late").copy(type = TaskType.Once, dateTime = LocalDateTime.now().minusMinutes(2)))
        scheduler.addTask(periodic("p", "CH2"))
        // The late one-off plan shows as one missed action in the banner.
        rule.waitUntilExactlyOneExists(hasText("1 个动作已错过"), 10_000)
        rule.onNodeWithTag("missed-ack").performClick()
        // Acknowledging the banner resets the missed count.
        until { scheduler.missedCount() == 0 }
        rule.onNodeWithTag("summary-records").performClick()
        // The first record row is the power-on run of "p" on CH2.
        rule.onNode(hasText("$ID · CH2") and hasAnyAncestor(hasTestTag("record-row-0"))).assertExists()
        rule.onNode(hasText("上电") and hasAnyAncestor(hasTestTag("record-row-0"))).assertExists()
        rule.onNodeWithTag("records-clear").performClick()
        inDialog("清除").performClick()
        // Clearing requires confirming in the dialog, and then empties the records.
        until { scheduler.records().isEmpty() }
    }

    @Test
    fun plansPersistAcrossARestartAndASaveFailureShowsASnackbar() {
        start()
        // Plans are saved to this file in the app's files directory.
        val file = File(activity.filesDir, "schedule.json")
        scheduler.addTask(periodic("kept"))
        // At once, within the save's 0.5 s wait: the activity writes the plans before it stops the scheduler.
        rule.activityRule.scenario.recreate()
        // The new activity loads the saved plan.
        until { activity.schedulerState.value?.tasks()?.any { it.id == "kept" } == true }
        rule.onNodeWithTag("nav-schedule").performClick()
        rule.waitUntilExactlyOneExists(hasTestTag("task-row-kept"), 10_000)

        // A directory put in the file's place makes the next save fail.
        assertTrue(file.delete() && file.mkdir())
        // Pausing the plan triggers a save, whose failure shows a snackbar with the file path.
        scheduler.pauseTask("kept")
        rule.waitUntilExactlyOneExists(hasText("调度数据保存失败：${file.path}"), 10_000)
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp")
    fun compactInspectorOverlayTogglesEditsDeletesAndClosesOnBack() {
        start()
        scheduler.addTask(periodic("p"))
        scheduler.addTask(periodic("q", "CH2"))
        // At 400 dp wide, plans show as cards instead of table rows.
        rule.onNodeWithTag("schedule-task-cards").assertExists()
        tapRow("p")
        rule.onNodeWithTag("inspector-toggle").performClick()
        until { task("p").state == "paused" }
        rule.onNodeWithTag("inspector-edit").performClick()
        rule.onNodeWithText("编辑计划").assertExists()
        rule.onNodeWithTag("dialog-cancel").performClick()
        // Back is sent on the UI thread, and closes the inspector overlay.
        rule.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithTag("schedule-inspector").assertDoesNotExist()
        tapRow("q")
        rule.onNodeWithTag("inspector-delete").performClick()
        inDialog("删除").performClick()
        // The delete in the overlay removes the tapped plan "q".
        until { scheduler.tasks().map { it.id } == listOf("p") }
    }

    companion object {
        /**
         * The hub's id, used by start and by every plan in these tests.
         */
        const val ID = "HUB-0001"
    }
}

/*
 * Checks the schedule tab's rules without any UI. SchedulePlanFormState validates and submits
 * plans against a task list, and ScheduleWorkspaceState and toggleTask act on a Scheduler built
 * over a TagDatabase. ScheduleFormatting turns tasks into counts, status tones and next-action
 * texts. Each test that needs a scheduler builds a fresh pair through hub(). Tasks come from
 * task(), which fixes device dev1, action On and a noon start on day, so the expected clock texts
 * are measured from that noon.
 */
package com.talvifen.hub.ui.schedule

import com.talvifen.hub.core.Channel
import com.talvifen.hub.core.TagDatabase
import com.talvifen.hub.core.scheduler.PhaseInfo
import com.talvifen.hub.core.scheduler.ScheduledTask
import com.talvifen.hub.core.scheduler.Scheduler
import com.talvifen.hub.core.scheduler.TaskAction
import com.talvifen.hub.core.scheduler.TaskType
import com.talvifen.hub.ui.AppLanguage
import com.talvifen.hub.ui.screens.schedule.ChannelOption
import com.talvifen.hub.ui.screens.schedule.PlanErrorKind
import com.talvifen.hub.ui.screens.schedule.ScheduleFormatting
import com.talvifen.hub.ui.screens.schedule.ScheduleMessage
import com.talvifen.hub.ui.screens.schedule.SchedulePlanFormState
import com.talvifen.hub.ui.screens.schedule.ScheduleStatusTone
import com.talvifen.hub.ui.screens.schedule.ScheduleWorkspaceState
import com.talvifen.hub.ui.screens.schedule.toggleTask
import java.nio.file.Files
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules of the schedule tab's state classes: plan form validation, submit, toggling, messages. */
class ScheduleRulesTest {
    /**
     * The date is fixed so that weekday and day-word texts don't depend on when the test runs; the
     * Weekly default of {1} below is checked against it.
     */
    private val day = LocalDate.of(2030, 1, 7) // a Monday
    /**
     * Both options belong to device dev1, one online and one offline. The offline ch2 still
     * validates as a target below, so online status plays no part in form validation.
     */
    private val ch1 = ChannelOption("dev1", "CH1", "Hub", "", online = true)
    private val ch2 = ChannelOption("dev1", "CH2", "Hub", "Lamp", online = false)

    /**
     * Gives an active, Daily, On task at noon of day. State is a plain string, and the tests use
     * "active", "paused" and "done".
     */
    private fun task(id: String, channel: String, state: String = "active", type: TaskType = TaskType.Daily) =
        ScheduledTask(
            id = id, type = type, deviceId = "dev1", channelId = channel, action = TaskAction.On,
            dateTime = LocalDateTime.of(day, java.time.LocalTime.NOON), state = state,
        )

    /**
     * The TagDatabase knows dev1 with CH1 and CH2. A device absent from it, such as dev2 in the
     * submit test, passes the form but makes the scheduler refuse the write.
     */
    private fun hub(): Pair<TagDatabase, Scheduler> {
        val tags = TagDatabase()
        tags.setChannels("dev1", listOf(Channel("CH1"), Channel("CH2")))
        return tags to Scheduler(tags)
    }

    @Test
    fun formValidationCoversConflictsWeekdaysDurationsAndMissingChannels() {
        // t1 is unfinished on CH1 and t2 is done on CH2. A new form starts on the first option,
        // ch1, so it collides with t1.
        val tasks = listOf(task("t1", "CH1"), task("t2", "CH2", state = "done"))
        val form = SchedulePlanFormState(null, listOf(ch1, ch2), day)
        // A plan on a channel that already has an unfinished one conflicts; locating names it.
        assertEquals(PlanErrorKind.Conflict, form.validate(tasks)?.kind)
        // The label joins the option's hub name and channel id with a middle dot.
        assertEquals("Hub · CH1", form.conflictLabel(AppLanguage.ZH))
        // locateConflict returns the id of the blocking task and raises conflictLocated.
        assertEquals("t1", form.locateConflict())
        assertTrue(form.conflictLocated)
        // A done plan doesn't block its channel; the edit clears the located flag.
        form.setChannel("dev1", "CH2")
        assertFalse(form.conflictLocated)
        assertNull(form.validate(tasks))
        // Editing a plan never conflicts with itself.
        assertNull(SchedulePlanFormState(tasks[0], listOf(ch1, ch2), day).validate(tasks))

        // Switching to Weekly seeds one weekday. Toggling that same day off leaves the set empty,
        // which is what WeeklyMissing reports.
        form.switchType(TaskType.Weekly)
        assertEquals(setOf(1), form.weekdays)
        form.toggleWeekday(1)
        assertEquals(PlanErrorKind.WeeklyMissing, form.validate(tasks)?.kind)

        form.switchType(TaskType.Periodic)
        // The value is passed as the assertion message, so a failure names it. The limits are
        // 0.001 failing while 0.01 passes below, and 86400 passing while 86400.5 fails.
        for (bad in listOf("0", "0.001", "86400.5", "-1", "")) {
            form.onSecondsText = bad
            assertEquals(bad, PlanErrorKind.DurationInvalid, form.validate(tasks)?.kind)
        }
        // 86400 s on and 0.01 s off are both in range, so the only error left is the repeat count
        // of 10000; a count of 0 is accepted.
        form.onSecondsText = "86400"
        form.offSecondsText = "0.01"
        form.repeatCountText = "10000"
        assertEquals(PlanErrorKind.RepeatInvalid, form.validate(tasks)?.kind)
        form.repeatCountText = "0"
        assertNull(form.validate(tasks))

        // No options at all, and a channel that isn't among the options, both end in NoDevice.
        assertEquals(PlanErrorKind.NoDevice, SchedulePlanFormState(null, emptyList(), day).validate(tasks)?.kind)
        form.setChannel("gone", "CH9")
        assertEquals(PlanErrorKind.NoDevice, form.validate(tasks)?.kind)
    }

    @Test
    fun submitWritesThroughTheSchedulerAndReportsRejectedWrites() {
        val (_, scheduler) = hub()
        val form = SchedulePlanFormState(null, listOf(ch1, ch2), day)
        // The new form sits on ch1; only the periodic on-time and the repeat count are filled in.
        form.switchType(TaskType.Periodic)
        form.onSecondsText = "1.5"
        form.repeatCountText = "3"
        // submit returns true once the scheduler has stored the task under the id passed in.
        assertTrue(form.submit(scheduler, "task-1"))
        val saved = scheduler.tasks().single()
        // The three fields are compared as strings in one list, so one assertion covers them all.
        assertEquals(listOf("task-1", "CH1", "3"), listOf(saved.id, saved.channelId, saved.repeatCount.toString()))
        assertEquals(1.5, saved.onSeconds, 0.0)
        assertEquals(TaskAction.On, saved.action)

        // Edit: same id, new type; the periodic fields are dropped.
        val edit = SchedulePlanFormState(saved, listOf(ch1, ch2), day)
        // For an existing task the id argument is ignored and the task's own id is kept. The write
        // therefore replaces the task rather than adding one, and tasks() still holds a single
        // entry.
        edit.switchType(TaskType.Once)
        edit.action = TaskAction.Off
        assertTrue(edit.submit(scheduler, "ignored"))
        val edited = scheduler.tasks().single()
        assertEquals(listOf("task-1", "Once", "Off"), listOf(edited.id, edited.type.name, edited.action.name))
        // A Once plan carries no on-time, so onSeconds falls back to 0.0.
        assertEquals(0.0, edited.onSeconds, 0.0)

        // A second plan on CH1 is refused by the form before it reaches the scheduler.
        val clash = SchedulePlanFormState(null, listOf(ch1), day)
        // task-1 still holds CH1, so validation stops this submit with false and records the
        // reason in lastError.
        assertFalse(clash.submit(scheduler, "task-2"))
        assertEquals(PlanErrorKind.Conflict, clash.lastError?.kind)
        // A channel the scheduler doesn't know (device without channels) passes the form but the
        // write fails: the dialog stays open with saveFailed.
        val offline = SchedulePlanFormState(null, listOf(ChannelOption("dev2", "CH1", "", "", false)), day)
        assertFalse(offline.submit(scheduler, "task-3"))
        assertTrue(offline.saveFailed)
        // Neither refused submit added a task.
        assertEquals(1, scheduler.tasks().size)
    }

    @Test
    fun toggleIgnoresDonePlansAndPausesOrResumesTheOthers() {
        val (tags, scheduler) = hub()
        val state = ScheduleWorkspaceState(scheduler)
        // The copy sets one-second on and off phases for the periodic plan.
        scheduler.addTask(task("p", "CH1", type = TaskType.Periodic).copy(onSeconds = 1.0, offSeconds = 1.0))
        // The channel is switched on first, so the check after pausing shows that the pause turned
        // it off.
        tags.setPower("dev1", "CH1", true)
        // Each call passes the task value read back from tasks(), since toggleTask acts on the
        // state of the value it is given.
        toggleTask(state, scheduler.tasks().single())
        val paused = scheduler.tasks().single()
        assertEquals("paused", paused.state)
        // Pausing a periodic plan switches its channel off.
        assertFalse(tags.isChannelOn("dev1", "CH1"))
        toggleTask(state, paused)
        assertEquals("active", scheduler.tasks().single().state)
        // A copy marked done is ignored: the stored task stays active even though the value passed
        // in says done.
        toggleTask(state, scheduler.tasks().single().copy(state = "done"))
        assertEquals("active", scheduler.tasks().single().state)
    }

    @Test
    fun persistenceFailureReachesTheScreenWithThePath() = runBlocking {
        val (_, scheduler) = hub()
        // A fresh temp directory is used as the persistence path.
        val dir = Files.createTempDirectory("sched").toFile()
        // A directory can't be written as a file.
        scheduler.setPersistencePath(dir.path)
        val state = ScheduleWorkspaceState(scheduler, tickIntervalMs = 10)
        // UNDISPATCHED runs the block up to its first suspension at once, so first() is already
        // collecting before run() starts and before the save fails.
        val message = async(start = CoroutineStart.UNDISPATCHED) { state.persistence.first() }
        // run() ticks every 10 ms, as set by tickIntervalMs.
        val sync = launch { state.run() }
        // The delay gives run() time to start before the save is forced.
        delay(100)
        // saveNow returns false because the path is a directory.
        assertFalse(scheduler.saveNow())
        // The 2 s timeout makes a missing message fail the test instead of hanging it.
        val failed = withTimeout(2_000) { message.await() }
        // runBlocking waits for its children, so the sync loop must be cancelled before the test
        // can return.
        sync.cancel()
        assertEquals(ScheduleMessage.PersistenceFailed(dir.path), failed)
        // The ZH text appends the failing path after its prefix.
        assertEquals("调度数据保存失败：${dir.path}", failed.text(AppLanguage.ZH))
    }

    @Test
    fun selectionAndSummaryAndStatusRules() {
        val (_, scheduler) = hub()
        val state = ScheduleWorkspaceState(scheduler)
        val tasks = listOf(task("a", "CH1"), task("b", "CH2", state = "paused"), task("c", "CH2", state = "done"))
        // selectionAfter keeps the previous id while it is still listed, falls back to the first
        // task when it is gone, and gives null for an empty list.
        assertEquals("b", state.selectionAfter(tasks, "b"))
        assertEquals("a", state.selectionAfter(tasks, "gone"))
        assertNull(state.selectionAfter(emptyList(), "a"))

        val summary = ScheduleFormatting.summary(tasks)
        // plan counts all three tasks; running, paused and done take one each from the state
        // strings.
        assertEquals(listOf(3, 1, 1, 1), listOf(summary.plan, summary.running, summary.paused, summary.done))

        // done wins over the enabled flag; an offline pause is told apart from a user pause.
        val done = tasks[2].copy(enabled = false)
        assertEquals(ScheduleStatusTone.Disabled, ScheduleFormatting.statusOf(done, null, AppLanguage.ZH).tone)
        val offline = tasks[0].copy(enabled = false, autoPausedByOffline = true)
        assertEquals("离线暂停", ScheduleFormatting.statusOf(offline, null, AppLanguage.ZH).text)
        assertEquals("已暂停", ScheduleFormatting.statusOf(tasks[0].copy(enabled = false), null, AppLanguage.ZH).text)

        // now is 11:00 UTC on day, one hour before the tasks' noon time. UTC is also passed as the
        // zone, so the texts don't follow the machine's zone.
        val now = LocalDateTime.of(day, java.time.LocalTime.of(11, 0)).toInstant(ZoneOffset.UTC)
        val due = tasks[0].copy(nextRun = now.plusSeconds(30))
        // 30 s ahead is shown as a seconds countdown followed by the task's On action.
        assertEquals("30 秒后上电", ScheduleFormatting.nextActionText(due, null, now, AppLanguage.ZH, ZoneOffset.UTC))
        // 11:00 plus 25 h is 12:00 on the next day, so the text switches to a day word and a clock
        // time.
        assertEquals("明天 12:00 上电", ScheduleFormatting.nextActionText(
            due.copy(nextRun = now.plusSeconds(25 * 3600)), null, now, AppLanguage.ZH, ZoneOffset.UTC))
        val periodic = task("p", "CH1", type = TaskType.Periodic)
        // For a periodic plan the PhaseInfo's time is used instead of nextRun: 90 s becomes 1 min
        // 30 s, and the action shown is Off, not the task's On.
        assertEquals("1分 30秒后断电", ScheduleFormatting.nextActionText(
            periodic, PhaseInfo(true, true, now.plusSeconds(90)), now, AppLanguage.ZH, ZoneOffset.UTC))
    }
}

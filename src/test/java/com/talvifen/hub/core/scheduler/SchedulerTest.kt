/*
 * Runs Scheduler against a TagDatabase and a FakeClock whose time the test sets by hand. It calls
 * tick() after each move so that due tasks run. The cases cover admission (the device must be
 * known, and one live task holds a channel), the one-minute lateness window, periodic phase
 * deadlines, and save and restore through a JSON file, including a corrupt one. Each scheduler is
 * kept in made so that tearDown can shut it down.
 */
package com.talvifen.hub.core.scheduler

import com.talvifen.hub.core.Channel
import com.talvifen.hub.core.TagDatabase
import java.io.File
import java.time.Clock
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class SchedulerTest {
    /**
     * Time changes only when the test assigns now. withZone returns this same clock, so the zone
     * stays UTC.
     */
    private class FakeClock(var now: Instant) : Clock() {
        override fun getZone(): ZoneId = ZoneOffset.UTC
        override fun withZone(zone: ZoneId?): Clock = this
        override fun instant(): Instant = now
    }

    @get:Rule val tmp = TemporaryFolder()
    private val t0 = LocalDateTime.of(2025, 3, 3, 8, 0)          // a Monday, UTC
    private val clock = FakeClock(t0.toInstant(ZoneOffset.UTC))
    private val tags = TagDatabase()
    private val made = mutableListOf<Scheduler>()
    private fun scheduler() = Scheduler(tags, clock, ZoneOffset.UTC).also { made += it }
    private fun at(ldt: LocalDateTime) { clock.now = ldt.toInstant(ZoneOffset.UTC) }
    /**
     * Builds a Once task on device d with the default action; the assertions show that this action
     * switches the channel on.
     */
    private fun once(id: String, ch: String, ldt: LocalDateTime) = ScheduledTask(id, TaskType.Once, "d", ch, dateTime = ldt)

    @After fun tearDown() = made.forEach { it.shutdown() }

    @Test fun addRefusesWithoutDeviceAndOnBusyChannelUntilTaskIsDone() {
        val s = scheduler()
        var err = ""
        // No channels are registered for device d yet, so the task is refused and the callback
        // receives an error message.
        assertFalse(s.addTask(once("t1", "CH1", t0.plusSeconds(30))) { err = it })
        assertEquals("未连接设备", err)
        tags.setChannels("d", listOf(Channel("CH1"), Channel("CH2")))
        assertTrue(s.addTask(once("t1", "CH1", t0.plusSeconds(30))))
        // A Daily task on CH1 is refused while the pending Once task holds that channel, even
        // though their times are 30 s apart. The message names the task that holds the channel.
        assertFalse(s.addTask(ScheduledTask("t2", TaskType.Daily, "d", "CH1", dateTime = t0)) { err = it })
        assertEquals("该通道已有时间冲突的任务：CH1 开启 单次 @2025-03-03 08:00:30", err)
        assertTrue(s.addTask(once("t3", "CH2", t0.plusHours(1)).copy(enabled = false)))
        assertEquals("paused", s.tasks().first { it.id == "t3" }.state)   // paused tasks still block
        // Moving t1 onto CH2 fails because the paused task t3 already holds CH2.
        assertFalse(s.updateTask(once("t1", "CH2", t0)))
        // At 40 s the Once task due at 08:00:30 is 10 s late, which is inside the window, so it
        // runs and becomes done.
        at(t0.plusSeconds(40)); s.tick()
        assertTrue(tags.isChannelOn("d", "CH1"))
        assertEquals("done", s.tasks().first { it.id == "t1" }.state)
        // A done task no longer holds its channel.
        assertTrue(s.addTask(once("t4", "CH1", t0.plusHours(2))))
    }

    @Test fun pauseAllAndResumeAllLeaveADoneTaskDoneAndTasksWithoutIdsStayApart() {
        tags.setChannels("d", listOf(Channel("CH1"), Channel("CH2"), Channel("CH3")))
        val s = scheduler()
        s.addTask(once("t1", "CH1", t0.plusSeconds(30)))
        at(t0.plusSeconds(40)); s.tick()
        // pauseAll followed by resumeAll does not turn a done task back into a pending one.
        s.pauseAll(); s.resumeAll()
        assertEquals("done", s.tasks().first { it.id == "t1" }.state)
        assertTrue(s.addTask(once("t2", "CH1", t0.plusHours(1))))
        // Two tasks added without an id within the same millisecond are both kept.
        assertTrue(s.addTask(once("", "CH2", t0.plusHours(1))))
        assertTrue(s.addTask(once("", "CH3", t0.plusHours(1))))
        assertEquals(4, s.tasks().size)
    }

    @Test fun runsWithinOneMinuteAndOnlyCountsLaterOnesAsMissed() {
        tags.setChannels("d", listOf(Channel("CH1"), Channel("CH2", online = false)))
        val s = scheduler()
        // The task is added one minute before its time, so its first run is at t0 itself.
        at(t0.minusMinutes(1))
        s.addTask(ScheduledTask("daily", TaskType.Daily, "d", "CH1", dateTime = t0))
        s.addTask(once("off", "CH2", t0))
        at(t0.plusMinutes(1)); s.tick()                      // exactly 60 s late: still runs
        assertTrue(tags.isChannelOn("d", "CH1"))
        assertEquals(0, s.missedCount())
        // After a Daily run, nextRun moves forward by exactly one day.
        assertEquals(t0.plusDays(1).toInstant(ZoneOffset.UTC), s.tasks().first { it.id == "daily" }.nextRun)
        // The offline channel is not switched, but the run is recorded as failed.
        assertEquals(listOf(true to "", false to "通道离线"), s.records().map { it.success to it.detail })

        // CH1 is switched off by hand, so the next check shows whether the task ran again.
        tags.setPower("d", "CH1", false)
        // This tick is 60 s plus 1 ms late, which is past the window. The run is skipped, counted
        // as missed and adds no record, and the task still moves on to the next day.
        at(t0.plusDays(1).plusMinutes(1).plusNanos(1_000_000)); s.tick()
        assertFalse(tags.isChannelOn("d", "CH1"))
        assertEquals(1, s.missedCount())
        assertEquals(2, s.records().size)
        assertEquals(t0.plusDays(2).toInstant(ZoneOffset.UTC), s.tasks().first { it.id == "daily" }.nextRun)
    }

    @Test fun periodicTaskAlternatesPhasesFromDeadlinesAndEndsAfterRepeats() {
        tags.setChannels("d", listOf(Channel("CH1")))
        val s = scheduler()
        // One second on, two seconds off, two cycles.
        s.addTask(ScheduledTask("p", TaskType.Periodic, "d", "CH1", onSeconds = 1.0, offSeconds = 2.0, repeatCount = 2))
        // Before the first tick the task has no deadline.
        assertEquals(PhaseInfo(true, true, null), s.phaseInfo("p"))
        s.tick()
        assertTrue(tags.isChannelOn("d", "CH1"))
        // The first tick switches CH1 on and sets the deadline onSeconds ahead.
        assertEquals(PhaseInfo(true, true, clock.now.plusMillis(1000)), s.phaseInfo("p"))
        at(t0.plusSeconds(1)); s.tick()
        // At t0+1 the on phase ends, and the off phase lasts until 1 + 2 = t0+3.
        assertEquals(PhaseInfo(true, false, t0.plusSeconds(3).toInstant(ZoneOffset.UTC)), s.phaseInfo("p"))
        assertFalse(tags.isChannelOn("d", "CH1"))
        at(t0.plusSeconds(4)); s.tick()                      // late tick catches up: on, off
        // Dispatchers.Unconfined starts the collector at once, so it is subscribed to tasksChanged
        // before the next tick fires.
        val changed = CoroutineScope(Dispatchers.Unconfined).async { s.tasksChanged.first() }
        at(t0.plusSeconds(6)); s.tick()                      // done, and the list is told
        assertTrue(changed.isCompleted)
        // Each switch is recorded: on at t0, off at t0+1, on at t0+3, off at t0+4.
        assertEquals(listOf(true, false, true, false), s.records().take(4).map { it.on })
        assertEquals("done", s.tasks().single().state)
        assertFalse(tags.isChannelOn("d", "CH1"))
    }

    @Test fun persistenceRoundTripsTasksAndRecordsAndSetsCorruptFileAside() {
        tags.setChannels("d", listOf(Channel("CH1"), Channel("CH2"), Channel("CH3")))
        val path = File(tmp.root, "sched/schedule.json").path
        val s1 = scheduler().apply { setPersistencePath(path) }
        // A Weekly Off task at 09:15 on weekdays 1 and 3. The unordered set must come back equal
        // after the round trip.
        s1.addTask(ScheduledTask("w", TaskType.Weekly, "d", "CH1", TaskAction.Off, t0.withHour(9).withMinute(15), weekdays = setOf(3, 1)))
        s1.addTask(ScheduledTask("p", TaskType.Periodic, "d", "CH2", onSeconds = 1.5, offSeconds = 0.5, repeatCount = 3, enabled = false))
        // This task is ten seconds overdue, so the tick below runs it and leaves a record to
        // persist.
        s1.addTask(once("o", "CH3", t0.minusSeconds(10)))
        s1.tick()
        assertTrue(s1.saveNow())
        val s2 = scheduler().apply { setPersistencePath(path); restoreFromDisk() }
        // Restoring into a new scheduler gives equal task lists and equal records.
        assertEquals(s1.tasks(), s2.tasks())
        assertEquals(s1.records(), s2.records())
        // t0 is 08:00 on a listed weekday with 09:15 still ahead, so the next run falls later that
        // same day.
        assertEquals(t0.withHour(9).withMinute(15).toInstant(ZoneOffset.UTC), s2.tasks().first { it.id == "w" }.nextRun)

        val bad = File(tmp.root, "bad.json").path
        val s3 = scheduler().apply { setPersistencePath(bad); restoreFromDisk() }
        assertTrue(s3.records().isEmpty())                   // a missing file is not an error
        File(bad).writeText("{\"tasks\": [")
        s3.restoreFromDisk()
        // A file that fails to parse is moved to .corrupt with its content unchanged, and the
        // scheduler adds one record about the reset.
        assertFalse(File(bad).exists())
        assertEquals("{\"tasks\": [", File("$bad.corrupt").readText())
        assertEquals("持久化文件损坏，已备份并重置", s3.records().single().detail)
    }
}

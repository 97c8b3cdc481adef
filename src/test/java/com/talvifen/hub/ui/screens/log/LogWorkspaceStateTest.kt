/*
 * Tests LogWorkspaceState against a real CsvLogRecorder, DeviceManager and TagDatabase, with an
 * in-memory map standing in for its preference store. Every test builds its state through state().
 * When a test scope is passed, the state's work runs on a StandardTestDispatcher that shares that
 * scope's scheduler, so queued work only runs at runCurrent(). Otherwise the work runs on
 * Dispatchers.Unconfined, inline in the caller. The tests cover interval and folder validation,
 * the order of start's checks, how write errors and user stops end a session, and which device
 * disconnect stops a recording.
 */
package com.talvifen.hub.ui.screens.log

import com.talvifen.hub.core.Channel
import com.talvifen.hub.core.Device
import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.core.TagDatabase
import com.talvifen.hub.core.logging.CsvLogRecorder
import java.io.File
import java.io.IOException
import java.io.Writer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules of LogWorkspaceState over the real recorder, device manager and tag database. */
@RunWith(RobolectricTestRunner::class)
class LogWorkspaceStateTest {
    /**
     * Provides a real, empty directory for tests that record to plain files through
     * setTargetDirectory.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val tags = TagDatabase()
    private val devices = DeviceManager()
    private val recorder = CsvLogRecorder(tags, devices)
    /**
     * Backs the store below, so tests can seed keys before a state is built and read back what the
     * state persisted.
     */
    private val prefs = mutableMapOf<String, String?>()
    private val store = object : LogPreferenceStore {
        override fun getString(key: String) = prefs[key]
        override fun putString(key: String, value: String?) { prefs[key] = value }
    }

    /**
     * Registers a one-channel device and gives it one channel in the tag database, so start() has
     * a device to record.
     */
    private fun device(id: String) {
        devices.registerDevice(Device(id, channelCount = 1))
        tags.setChannels(id, listOf(Channel("CH1")))
    }

    /**
     * The scheduler-bound dispatcher lets a runTest body decide when queued work runs. Without a
     * scope, Unconfined runs that work before the calling method returns.
     */
    private fun state(saf: LogSafFactory? = null, scope: TestScope? = null) = LogWorkspaceState(
        recorder, devices, preferences = store, saf = saf,
        workDispatcher = scope?.let { StandardTestDispatcher(it.testScheduler) } ?: Dispatchers.Unconfined,
    )

    @Test
    fun settingsCheckRangeAndFolderAndStoreTheInterval() {
        // A stored "99" comes back as 1000 ms rather than 99, while a stored "250" is kept, so a
        // loaded value is range-checked too.
        prefs[LogWorkspaceState.KEY_INTERVAL_MS] = "99"
        assertEquals(1000, state().intervalMs.value)
        prefs[LogWorkspaceState.KEY_INTERVAL_MS] = "250"
        val s = state()
        assertEquals(250, s.intervalMs.value)
        s.openSettings()
        // With no folder set, saving fails with EmptyFolder even though "500" is a valid interval.
        assertFalse(s.saveSettings("500"))
        assertEquals(LogDialogError.EmptyFolder, s.dialogError.value)
        s.setTargetDirectory(tmp.root.path)
        // 99 is below the range, 60001 is above it, "1e3" is not a plain integer and "" is empty.
        // Each one is rejected with BadInterval, leaves the stored "250" alone and keeps the
        // dialog open.
        for (bad in listOf("99", "60001", "1e3", "")) {
            assertFalse(bad, s.saveSettings(bad))
            assertEquals(LogDialogError.BadInterval, s.dialogError.value)
        }
        assertEquals("250", prefs[LogWorkspaceState.KEY_INTERVAL_MS])
        assertTrue(s.settingsOpen.value)
        // The surrounding spaces are trimmed, and 60000 is accepted as the top of the range.
        assertTrue(s.saveSettings(" 60000 "))
        assertEquals(60000, s.intervalMs.value)
        assertEquals("60000", prefs[LogWorkspaceState.KEY_INTERVAL_MS])
        assertFalse(s.settingsOpen.value)
        // While recording the dialog only closes: nothing is checked or stored.
        device("A")
        assertTrue(s.start())
        // "5" would fail the range check, but while recording, saving only closes the dialog and
        // the interval stays 60000.
        assertTrue(s.saveSettings("5"))
        assertEquals(60000, s.intervalMs.value)
    }

    @Test
    fun startReportsMissingDeviceFolderOrUnwritableTree() {
        // A SAF factory that returns null makes any chosen tree unwritable.
        val s = state(saf = LogSafFactory { _, _ -> null })
        assertFalse(s.start())
        // start() checks for a device first, then a folder, then a writable tree, and reports one
        // detail key for each step.
        assertEquals(LogKeys.errNoDevice, s.feedback.value?.detailKey)
        device("A")
        assertFalse(s.start())
        assertEquals(LogKeys.errStartEmptyFolder, s.feedback.value?.detailKey)
        // The tree URI is stored under KEY_TREE_URI before start() finds it unwritable, and it is
        // echoed in the feedback's extra.
        s.setSafTree("content://tree/logs")
        assertFalse(s.start())
        assertEquals(LogKeys.errUnwritableFormat, s.feedback.value?.detailKey)
        assertEquals("content://tree/logs", s.feedback.value?.extra)
        assertEquals("content://tree/logs", prefs[LogWorkspaceState.KEY_TREE_URI])
        assertFalse(recorder.recording)
    }

    @Test
    fun failedWriteEndsTheSessionWithoutASavedFile() = runTest {
        device("A")
        var fail = false
        val writer = object : Writer() {
            override fun write(cbuf: CharArray, off: Int, len: Int) { if (fail) throw IOException("disk full") }
            override fun flush() {}
            override fun close() {}
        }
        // Each session wraps the shared writer, and its document URI is built from the file name
        // the state asks for.
        val s = state(saf = { _, name -> LogSafSession(writer, "content://tree/doc/$name", "logs") }, scope = this)
        // attach() starts the state's collectors in the test scope. The job is cancelled at the
        // end so runTest can finish.
        val job = s.attach(this)
        s.setSafTree("content://tree")
        runCurrent()
        assertTrue(s.start())
        runCurrent()
        // The failure is switched on only after start() succeeds, so the first sample's write
        // throws IOException.
        fail = true
        s.sampleNow()
        runCurrent()
        assertFalse(s.recording.value)
        assertEquals(LogFeedbackTone.Error, s.feedback.value?.tone)
        assertEquals(LogKeys.errUnwritableFormat, s.feedback.value?.detailKey)
        assertNull(s.toast.value)
        assertNull(s.lastSaved.value)
        // The failed file is listed nowhere: recent is empty and KEY_RECENT is stored as an empty
        // string, with no toast and no lastSaved.
        assertEquals(emptyList<String>(), s.recent.value)
        assertEquals("", prefs[LogWorkspaceState.KEY_RECENT])
        job.cancel()
    }

    @Test
    fun aStopWhileASampleIsWrittenIsNoWriteError() = runTest {
        device("A")
        var onWrite = {}
        val writer = object : Writer() {
            override fun write(cbuf: CharArray, off: Int, len: Int) = onWrite()
            override fun flush() {}
            override fun close() {}
        }
        // No attach() or runCurrent() is used here, so the assertions depend on sampleNow() and
        // stop() taking effect within their own calls.
        val s = state(saf = { _, name -> LogSafSession(writer, "content://tree/doc/$name", "logs") }, scope = this)
        s.setSafTree("content://tree")
        assertTrue(s.start())
        // The user's stop lands while the sample's row is being written.
        onWrite = { onWrite = {}; s.stop() }
        s.sampleNow()
        assertFalse(recorder.recording)
        assertNull(s.feedback.value)
        // A stop that interrupts a write produces no feedback at all, and the session's file still
        // becomes a recent entry.
        assertEquals(1, s.recent.value.size)
    }

    @Test
    fun onlyTheCapturedDeviceStopsTheRecordingWhenItDisconnects() = runTest {
        device("A")
        device("B")
        val s = state(scope = this)
        s.setTargetDirectory(tmp.root.path)
        // Device "A" is the active one when start() runs, so "A" is the device the recording is
        // tied to.
        s.setActiveDeviceId("A")
        val job = s.attach(this)
        runCurrent()
        assertTrue(s.start())
        s.sampleNow()
        // Taking the other registered device offline leaves the recording running.
        devices.setDeviceOnline("B", false)
        runCurrent()
        assertTrue(recorder.recording)
        devices.setDeviceOnline("A", false)
        runCurrent()
        assertFalse(recorder.recording)
        val feedback = s.feedback.value!!
        assertEquals(LogKeys.disconnectedTitle, feedback.messageKey)
        // After one sampleNow() call, the disconnect feedback carries "1" as its extra and the
        // saved file's path as its label.
        assertEquals("1", feedback.extra)
        val path = feedback.label!!
        // The file has two lines after that single sample. The path becomes the only recent entry
        // and is stored bare under KEY_RECENT.
        assertEquals(2, File(path).readLines().size)
        assertEquals(listOf(path), s.recent.value)
        assertEquals(path, prefs[LogWorkspaceState.KEY_RECENT])
        assertEquals(LogKeys.savedFormat, s.toast.value?.messageKey)
        job.cancel()
    }

    @Test
    fun choosingAnotherDeviceWhileRecordingStopsTheRecording() {
        device("A")
        device("B")
        // No scope is passed, so the stop caused by switching devices has already happened when
        // setActiveDeviceId returns.
        val s = state()
        s.setTargetDirectory(tmp.root.path)
        s.setActiveDeviceId("A")
        assertTrue(s.start())
        s.setActiveDeviceId("B")
        assertFalse(recorder.recording)
        assertEquals(LogKeys.switchedTitle, s.feedback.value?.messageKey)
        // The state's recent list matches the recorder's recentFiles after the switch stops the
        // recording.
        assertEquals(recorder.recentFiles, s.recent.value)
        assertEquals(1, s.recent.value.size)
    }

    @Test
    fun dirTailKeepsTheLastTwoSegments() {
        // A trailing slash is dropped and a path with more than two segments is shortened to "…/"
        // plus its last two. Shorter inputs come back unchanged, including a leading slash.
        assertEquals("…/files/logs", logDirTail("/data/user/0/app/files/logs/"))
        assertEquals("/files/logs", logDirTail("/files/logs"))
        assertEquals("logs", logDirTail("logs"))
    }
}

/*
 * Holds the state of a CSV logging screen: it wraps a CsvLogRecorder and a DeviceManager and
 * exposes what the screen shows as StateFlows. attach starts collectors for the recorder's
 * recording state and for device events, plus a loop that samples at the configured interval. A
 * session starts in a SAF tree when a tree URI and a LogSafFactory are both present, and in the
 * recorder's local directory otherwise. A session can end through stop(), a device disconnect, a
 * switch of active device, or the recorder itself. The stopFactsCaptured flag marks stops made by
 * this class so the recording-state handler does not summarize them a second time. The interval,
 * tree URI and up to five recent paths are kept in the optional preference store.
 */
package com.talvifen.hub.ui.screens.log

import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.core.logging.CsvLogRecorder
import com.talvifen.hub.core.logging.CsvLogRow
import java.time.LocalDateTime
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * preferences and saf may be null, which turns off persistence and SAF output. now supplies the
 * timestamps for samples and for SAF file names.
 */
class LogWorkspaceState(
    private val recorder: CsvLogRecorder,
    private val devices: DeviceManager,
    initialActiveDeviceId: String = "",
    private val preferences: LogPreferenceStore? = null,
    private val saf: LogSafFactory? = null,
    private val workDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val now: () -> LocalDateTime = { LocalDateTime.now() },
) {
    // The stored interval is used only if it parses and lies within 100..60000. For example, "50"
    // or "abc" gives null, so DEFAULT_INTERVAL_MS (1000) applies.
    private val restoredInterval = preferences?.getString(KEY_INTERVAL_MS)?.toIntOrNull()
        ?.takeIf { it in MIN_INTERVAL_MS..MAX_INTERVAL_MS }

    // Seeded from the recorder, then kept current only by onRecordingState once attach is
    // collecting.
    private val _recording = MutableStateFlow(recorder.recording)
    val recording: StateFlow<Boolean> = _recording.asStateFlow()

    private val _intervalMs = MutableStateFlow(restoredInterval ?: DEFAULT_INTERVAL_MS)
    val intervalMs: StateFlow<Int> = _intervalMs.asStateFlow()

    private val _activeDeviceId = MutableStateFlow(initialActiveDeviceId)
    val activeDeviceId: StateFlow<String> = _activeDeviceId.asStateFlow()

    private val _targetTreeUri = MutableStateFlow(preferences?.getString(KEY_TREE_URI).orEmpty())
    val targetTreeUri: StateFlow<String> = _targetTreeUri.asStateFlow()

    // Shows the SAF display name when a tree URI is stored, or the raw URI when there is no
    // factory or it gives no name. Otherwise it shows the recorder's local save directory.
    private val _targetDir = MutableStateFlow(
        _targetTreeUri.value.takeIf { it.isNotBlank() }
            ?.let { saf?.displayName(it) ?: it }
            ?: recorder.saveDirectory
    )
    val targetDir: StateFlow<String> = _targetDir.asStateFlow()

    // Passed straight through from the recorder. This class only reads these flows.
    val writtenRows: StateFlow<Int> = recorder.writtenRows
    val preview: StateFlow<List<CsvLogRow>> = recorder.previewState
    val currentFileName: StateFlow<String> = recorder.currentFileName

    private val _recent = MutableStateFlow(restoredRecent())
    val recent: StateFlow<List<String>> = _recent.asStateFlow()

    private val _selectedRecent = MutableStateFlow<String?>(null)
    val selectedRecent: StateFlow<String?> = _selectedRecent.asStateFlow()

    private val _lastSaved = MutableStateFlow<LogSavedSession?>(null)
    val lastSaved: StateFlow<LogSavedSession?> = _lastSaved.asStateFlow()

    private val _feedback = MutableStateFlow<LogFeedback?>(null)
    val feedback: StateFlow<LogFeedback?> = _feedback.asStateFlow()

    private val _toast = MutableStateFlow<LogToast?>(null)
    val toast: StateFlow<LogToast?> = _toast.asStateFlow()

    private val _channelCount = MutableStateFlow(resolveChannelCount())
    val channelCount: StateFlow<Int> = _channelCount.asStateFlow()

    private val _settingsOpen = MutableStateFlow(false)
    val settingsOpen: StateFlow<Boolean> = _settingsOpen.asStateFlow()

    private val _dialogError = MutableStateFlow<LogDialogError?>(null)
    val dialogError: StateFlow<LogDialogError?> = _dialogError.asStateFlow()

    // Previous recording value, so onRecordingState reacts only to edges and not to repeated
    // values.
    private var lastRecording = recorder.recording
    // Set true just before this class calls stopRecording, so the later falling edge skips its own
    // summary. onRecordingState resets it.
    private var stopFactsCaptured = false
    // Gives each toast a distinct id, so consumeToast clears only the toast it was given.
    private var toastSeq = 0L

    init {
        // Seed the recorder with the persisted recent list if it has none yet.
        if (_recent.value.isNotEmpty() && recorder.recentFiles.isEmpty()) {
            recorder.loadRecent(_recent.value)
        }
    }

    // Every child runs under the returned Job on workDispatcher, so cancelling the Job stops all
    // collectors and the sampling loop. Each call launches another full set of them.
    fun attach(scope: CoroutineScope): Job = scope.launch(workDispatcher) {
        launch { recorder.recordingState.collect { onRecordingState(it) } }
        launch {
            devices.deviceDisconnected.collect { deviceId ->
                onDeviceDisconnected(deviceId)
            }
        }
        launch { devices.deviceChanged.collect { onDeviceChanged() } }
        launch { devices.deviceListChanged.collect { onDeviceChanged() } }
        launch { sampleLoop() }
    }

    // Waits before each sample and reads the interval anew on every pass. With 1000 ms, the first
    // sample comes one second after attach, and a new interval takes effect after the delay
    // already running.
    private suspend fun sampleLoop() {
        while (coroutineContext.isActive) {
            delay(_intervalMs.value.toLong())
            if (recorder.recording) {
                sampleNow()
            }
        }
    }

    // Also callable directly. It does nothing unless a session is recording.
    fun sampleNow() {
        if (!recorder.recording) return
        recorder.sample(now())
        // A failed write ends the session but keeps currentPath out of the recorder's recent list,
        // as in onRecordingState. A session stopped meanwhile by the user is not reported.
        if (!recorder.recording && recorder.currentPath.isNotEmpty() &&
            recorder.currentPath !in recorder.recentFiles
        ) {
            _feedback.value = LogFeedback(
                tone = LogFeedbackTone.Error,
                messageKey = "LogPage.ka019a483",
                detailKey = "LogPage.k3eaa8de8",
                extra = _targetDir.value,
            )
        }
    }

    // Setting the same id again does nothing, so no session stop or reset happens.
    fun setActiveDeviceId(deviceId: String) {
        val previous = _activeDeviceId.value
        if (previous == deviceId) return
        _activeDeviceId.value = deviceId
        handleActiveDeviceChange(previous, deviceId)
    }

    // Returns true if a session is already running or has started. Before it tries a start, it
    // needs at least one device and a resolvable device id.
    fun start(): Boolean {
        if (recorder.recording) return true
        val deviceId = activeDeviceIdForCapture()
        if (devices.deviceCount() == 0 || deviceId.isEmpty()) {
            _feedback.value = LogFeedback(
                tone = LogFeedbackTone.Error,
                messageKey = "LogPage.k1470aa3b",
                detailKey = "LogPage.k2c06a60a",
            )
            return false
        }
        // A stored tree URI is ignored when no SAF factory was supplied, and the local directory
        // is used instead.
        val error = if (_targetTreeUri.value.isNotBlank() && saf != null) {
            startSaf(deviceId)
        } else {
            startLocal(deviceId)
        }
        if (error != null) {
            _feedback.value = error
            return false
        }
        // These are cleared and the channel count is refreshed only after a successful start, so a
        // failed start leaves the last summary visible.
        _lastSaved.value = null
        _feedback.value = null
        _channelCount.value = resolveChannelCount()
        return true
    }

    // Opens a new document named from the current time. Any non-empty error from the recorder
    // counts as failure, and its text is replaced by generic feedback keys.
    private fun startSaf(deviceId: String): LogFeedback? {
        val session = saf?.open(_targetTreeUri.value, recorder.fileName(now()))
        if (session == null) {
            return LogFeedback(
                tone = LogFeedbackTone.Error,
                messageKey = "LogPage.ka019a483",
                detailKey = "LogPage.k3eaa8de8",
                extra = _targetDir.value,
            )
        }
        val error = recorder.startRecordingTo(session.writer, session.label, deviceId)
        if (error.isNotEmpty()) {
            // The writer is closed here because the recorder did not take the session. Errors from
            // closing are ignored.
            runCatching { session.writer.close() }
            return LogFeedback(
                tone = LogFeedbackTone.Error,
                messageKey = "LogPage.ka019a483",
                detailKey = "LogPage.k3eaa8de8",
                extra = session.displayName,
            )
        }
        // Updated only on success, so failure feedback still shows the previous target.
        _targetDir.value = session.displayName
        return null
    }

    // A blank directory gets a different detail key from a directory where the recorder failed to
    // start.
    private fun startLocal(deviceId: String): LogFeedback? {
        val directory = recorder.saveDirectory.trim()
        if (directory.isEmpty()) {
            return LogFeedback(
                tone = LogFeedbackTone.Error,
                messageKey = "LogPage.k1470aa3b",
                detailKey = "LogPage.k8503d5b6",
            )
        }
        val error = recorder.startRecording(directory, deviceId)
        if (error.isNotEmpty()) {
            return LogFeedback(
                tone = LogFeedbackTone.Error,
                messageKey = "LogPage.ka019a483",
                detailKey = "LogPage.k3eaa8de8",
                extra = directory,
            )
        }
        // Shows the untrimmed saveDirectory, while the trimmed value was passed to startRecording.
        _targetDir.value = recorder.saveDirectory
        return null
    }

    // The row count is read before stopRecording, and the flag is raised first, so the
    // falling-edge handler knows this stop is already summarized. The recent list is taken as the
    // recorder keeps it, not through mergeRecent.
    fun stop() {
        if (!recorder.recording) return
        val rows = recorder.writtenRows.value
        stopFactsCaptured = true
        finishSession(
            rows = rows,
            path = recorder.stopRecording(),
            showToast = true,
        )
        persistRecent(recorder.recentFiles)
        _recent.value = recorder.recentFiles
    }

    fun toggleRecording() {
        // The Boolean from start is dropped. Failures still show up through feedback.
        if (recorder.recording) stop() else start()
    }

    // While recording, this only closes the dialog and changes nothing else. Otherwise the text is
    // trimmed and range-checked: " 250 " is accepted, and "99" or "60001" gives BadInterval. The
    // folder check uses the displayed target.
    fun saveSettings(rawInterval: String): Boolean {
        if (recorder.recording) {
            _settingsOpen.value = false
            _dialogError.value = null
            return true
        }
        val interval = rawInterval.trim().toIntOrNull()
        if (interval == null || interval !in MIN_INTERVAL_MS..MAX_INTERVAL_MS) {
            _dialogError.value = LogDialogError.BadInterval
            return false
        }
        if (_targetDir.value.isBlank()) {
            _dialogError.value = LogDialogError.EmptyFolder
            return false
        }
        _intervalMs.value = interval
        preferences?.putString(KEY_INTERVAL_MS, interval.toString())
        _dialogError.value = null
        _settingsOpen.value = false
        return true
    }

    // The URI is stored as given and persisted, so a later construction restores it as the SAF
    // target.
    fun setSafTree(treeUri: String) {
        val label = saf?.displayName(treeUri) ?: treeUri
        _targetTreeUri.value = treeUri
        _targetDir.value = label
        preferences?.putString(KEY_TREE_URI, treeUri)
    }

    // A stored tree URI keeps priority for display, but the recorder's directory is still updated
    // for when the SAF path is not used.
    fun setTargetDirectory(dir: String) {
        recorder.saveDirectory = dir
        if (_targetTreeUri.value.isBlank()) {
            _targetDir.value = dir
        }
    }

    fun openSettings() {
        _dialogError.value = null
        _settingsOpen.value = true
    }

    fun closeSettings() {
        _dialogError.value = null
        _settingsOpen.value = false
    }

    fun selectRecent(path: String) {
        _selectedRecent.value = path
    }

    fun emitToast(messageKey: String, arg1: String? = null) {
        toastSeq += 1L
        _toast.value = LogToast(messageKey = messageKey, arg1 = arg1, id = toastSeq)
    }

    // If a newer toast replaced the one being consumed, the ids differ and the newer toast stays.
    fun consumeToast(id: Long) {
        if (_toast.value?.id == id) _toast.value = null
    }

    fun clearToast() {
        _toast.value = null
    }

    // On a rising edge, the summary and feedback are cleared and the target and channel count are
    // refreshed. On a falling edge, the session is finished unless this class already did so or
    // the write failed.
    private fun onRecordingState(nowRecording: Boolean) {
        _recording.value = nowRecording
        when {
            nowRecording && !lastRecording -> {
                _lastSaved.value = null
                _feedback.value = null
                _targetDir.value = currentDisplayTarget()
                _channelCount.value = resolveChannelCount()
            }
            !nowRecording && lastRecording -> {
                // A failed write ends the session but keeps currentPath out of the recorder's recent
                // list: nothing was saved, so it gets no summary, toast or recent entry.
                val failed = !stopFactsCaptured && recorder.currentPath.isNotEmpty() &&
                    recorder.currentPath !in recorder.recentFiles
                // Any other stop not started by this class (the recorder stopped directly) is
                // finished here. Its path falls back to the newest recent file when currentPath is
                // empty.
                if (!stopFactsCaptured && !failed) {
                    val path = recorder.currentPath.ifEmpty { recorder.recentFiles.firstOrNull().orEmpty() }
                    finishSession(recorder.writtenRows.value, path, showToast = true)
                }
                stopFactsCaptured = false
                // For example, with currentPath "b" and recent [a, b, c], the list becomes [b, a,
                // c]. After a failure, the recorder's list is used unchanged.
                _recent.value = mergeRecent(if (failed) "" else recorder.currentPath)
                persistRecent(_recent.value)
            }
        }
        lastRecording = nowRecording
    }

    // Ignores a disconnect of some other device. If either id is empty, the session is stopped
    // anyway. Capture "A" and disconnect "B" returns early, while capture "A" and disconnect ""
    // stops.
    private fun onDeviceDisconnected(deviceId: String) {
        if (!recorder.recording) return
        val captureDeviceId = recorder.captureDeviceId.ifEmpty { _activeDeviceId.value }
        if (deviceId.isNotEmpty() && captureDeviceId.isNotEmpty() && deviceId != captureDeviceId) return
        val rows = recorder.writtenRows.value
        stopFactsCaptured = true
        val path = recorder.stopRecording()
        finishSession(rows = rows, path = path, showToast = true)
        persistRecent(recorder.recentFiles)
        _recent.value = recorder.recentFiles
        // This is set after finishSession so the disconnect message, with its row count and path,
        // is the feedback shown.
        _feedback.value = LogFeedback(
            tone = LogFeedbackTone.Info,
            messageKey = "LogPage.k7c7b1c84",
            detailKey = "LogPage.k4b57816f",
            extra = rows.toString(),
            label = path,
        )
    }

    // Does nothing while the capture device is known to be offline, or when the channel count is
    // unchanged. The session is reset even while recording if a preview exists, and a notice is
    // shown only if rows had been written.
    private fun onDeviceChanged() {
        if (recorder.recording && recorder.captureDeviceId.isNotEmpty()) {
            if (devices.deviceById(recorder.captureDeviceId)?.online == false) return
        }
        val nextChannels = resolveChannelCount()
        if (nextChannels == _channelCount.value) return
        _channelCount.value = nextChannels
        if (recorder.previewState.value.isNotEmpty()) {
            val hadRows = recorder.writtenRows.value > 0
            recorder.resetSession()
            if (hadRows) {
                _feedback.value = LogFeedback(
                    tone = LogFeedbackTone.Info,
                    messageKey = "LogPage.kb1ebdc56",
                    detailKey = "LogPage.k5919f749",
                )
            }
        }
    }

    // If recording is tied to a different device than the newly active one, that session is
    // stopped and summarized first. Then any stopped session is reset, and the channel count is
    // recomputed for the new device.
    private fun handleActiveDeviceChange(previous: String, current: String) {
        var switchedRecording = false
        if (recorder.recording && current.isNotEmpty() && recorder.captureDeviceId.isNotEmpty() &&
            current != recorder.captureDeviceId
        ) {
            val rows = recorder.writtenRows.value
            stopFactsCaptured = true
            val path = recorder.stopRecording()
            finishSession(rows = rows, path = path, showToast = true)
            persistRecent(recorder.recentFiles)
            _recent.value = recorder.recentFiles
            switchedRecording = true
            _feedback.value = LogFeedback(
                tone = LogFeedbackTone.Info,
                messageKey = "LogPage.k0104150e",
                detailKey = "LogPage.k765984f9",
                extra = rows.toString(),
                label = path,
            )
        }
        // Read after any stop above, so it reflects the recorder's state after stopRecording.
        val hadOldData = recorder.writtenRows.value > 0 || recorder.previewState.value.isNotEmpty()
        if (!recorder.recording) recorder.resetSession()
        _channelCount.value = resolveChannelCount()
        // The plain reset notice is skipped after a switch-stop, which already set its own
        // feedback, and when either id is empty.
        if (!switchedRecording && hadOldData && previous.isNotEmpty() && current.isNotEmpty()) {
            _feedback.value = LogFeedback(
                tone = LogFeedbackTone.Info,
                messageKey = "LogPage.kb1ebdc56",
                detailKey = "LogPage.k5919f749",
            )
        }
    }

    // An explicit active id wins. Otherwise the first online device is used, then the first
    // device, then "". That empty result makes start fail.
    private fun activeDeviceIdForCapture(): String =
        _activeDeviceId.value.ifEmpty {
            devices.devices().let { list ->
                list.firstOrNull { it.online }?.id
                    ?: list.firstOrNull()?.id
                    ?: ""
            }
        }

    // The given path moves to the front without duplicates, and the list is capped at five
    // entries.
    private fun mergeRecent(path: String): List<String> {
        if (path.isEmpty()) return recorder.recentFiles
        return listOf(path).plus(recorder.recentFiles.filterNot { it == path }).take(5)
    }

    // An empty path means nothing was saved, so there is no summary and no toast.
    private fun finishSession(rows: Int, path: String, showToast: Boolean) {
        if (path.isEmpty()) return
        _lastSaved.value = LogSavedSession(rows = rows, path = path)
        if (showToast) {
            emitToast(messageKey = "LogPage.k9af83de4", arg1 = rows.toString())
        }
    }

    private fun currentDisplayTarget(): String =
        _targetTreeUri.value.takeIf { it.isNotBlank() }
            ?.let { saf?.displayName(it) ?: it }
            ?: recorder.saveDirectory

    // Without an active id, the first online device is used. A missing device, or a count of zero
    // or less, falls back to the recorder's own channel count.
    private fun resolveChannelCount(): Int {
        val activeId = _activeDeviceId.value.ifEmpty {
            devices.devices().firstOrNull { it.online }?.id.orEmpty()
        }
        return devices.deviceById(activeId)?.channelCount?.takeIf { it > 0 }
            ?: recorder.channelCount()
    }

    // Reads newline-separated paths, drops blank entries and keeps at most five. If nothing is
    // stored, the recorder's current list is used.
    private fun restoredRecent(): List<String> {
        val raw = preferences?.getString(KEY_RECENT).orEmpty()
        return if (raw.isBlank()) recorder.recentFiles else raw.split('\n').filter { it.isNotBlank() }.take(5)
    }

    private fun persistRecent(paths: List<String>) {
        preferences?.putString(KEY_RECENT, paths.take(5).joinToString("\n"))
    }

    // Interval limits are in milliseconds, and the keys name the preference entries read and
    // written above.
    companion object {
        const val PREVIEW_LIMIT = 500
        const val DEFAULT_INTERVAL_MS = 1_000
        const val MIN_INTERVAL_MS = 100
        const val MAX_INTERVAL_MS = 60_000
        const val KEY_INTERVAL_MS = "log.interval_ms"
        const val KEY_TREE_URI = "log.tree_uri"
        const val KEY_RECENT = "log.recent"
    }
}

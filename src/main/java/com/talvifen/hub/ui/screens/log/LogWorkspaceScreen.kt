/*
 * Renders the log workspace. It collects every stream from LogWorkspaceState into Compose state
 * and lays out a title band, a session strip, a preview table and a recent-files list. The
 * arrangement depends on the window envelope and on the measured size. The overload that takes
 * DeviceManager builds and remembers the state, keeps its active device id current and ties its
 * collector job to the given scope before delegating. User actions call back into the state.
 * Opening files or folders goes through openPath, which turns a path into a viewable URI, starts
 * an ACTION_VIEW activity and reports each failure as a toast key.
 */
package com.talvifen.hub.ui.screens.log

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.core.logging.CsvLogRecorder
import com.talvifen.hub.ui.LocalAppLanguage
import com.talvifen.hub.ui.components.HubButton
import com.talvifen.hub.ui.components.HubButtonVariant
import com.talvifen.hub.ui.components.HubToastHost
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors
import com.talvifen.hub.ui.shell.LocalWindowEnvelope
import com.talvifen.hub.ui.shell.WindowEnvelope
import com.talvifen.hub.ui.shell.isWideShort
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Each collected flow recomposes the whole screen when it emits; the children get plain values and
 * lambdas that call back into state, so none of them hold state of their own.
 */
@Composable
fun LogWorkspaceScreen(recorder: CsvLogRecorder, state: LogWorkspaceState) {
    val recording by state.recording.collectAsState()
    val intervalMs by state.intervalMs.collectAsState()
    val targetDir by state.targetDir.collectAsState()
    val targetTreeUri by state.targetTreeUri.collectAsState()
    val writtenRows by state.writtenRows.collectAsState()
    val preview by state.preview.collectAsState()
    val recent by state.recent.collectAsState()
    val selectedRecent by state.selectedRecent.collectAsState()
    val lastSaved by state.lastSaved.collectAsState()
    val feedback by state.feedback.collectAsState()
    val channelCount by state.channelCount.collectAsState()
    val currentFileName by state.currentFileName.collectAsState()
    val settingsOpen by state.settingsOpen.collectAsState()
    val dialogError by state.dialogError.collectAsState()

    val envelope = LocalWindowEnvelope.current
    val expanded = envelope == WindowEnvelope.EXPANDED
    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }
    val toast by state.toast.collectAsState()
    val currentLanguage = LocalAppLanguage.current
    // The first composition stores the current language, so the effect below sees equal values at
    // start and clears nothing; only a later switch counts as a change.
    val previousLanguage = remember { mutableStateOf(currentLanguage) }
    LaunchedEffect(currentLanguage) {
        if (currentLanguage != previousLanguage.value) {
            previousLanguage.value = currentLanguage
            state.clearToast()
        }
    }

    // The system folder picker returns null when the user cancels, and then no setting changes.
    val pickTreeLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { granted ->
        if (granted != null) {
            // Asking for a persistable read and write grant keeps access to the tree after a
            // restart. If the provider refuses and throws, the failure is swallowed and the tree
            // is stored anyway.
            runCatching {
                context.contentResolver.takePersistableUriPermission(
                    granted,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                )
            }
            state.setSafTree(granted.toString())
        }
    }

    // The effect is keyed on the toast id, so a new id cancels the running effect and starts over,
    // while re-emitting the same object does not relaunch it. The text uses the language current
    // at launch, with arg1, or an empty string, as the single format argument.
    LaunchedEffect(toast?.id) {
        val active = toast
        if (active != null) {
            val message = logFormat(logTextFor(active.messageKey, currentLanguage), *arrayOf(active.arg1 ?: ""))
            // showSnackbar suspends until the snackbar is dismissed, so it runs in a child job
            // while this coroutine times the display.
            val job = launch { snackbarHostState.showSnackbar(message) }
            delay(HubTokens.Log.toastDurationMs.toLong())
            // After toastDurationMs the visible snackbar is dismissed and its job cancelled.
            // consumeToast is given this toast's id so the state clears only the toast that was
            // shown. If a newer id arrives during the delay, this coroutine and its child job are
            // cancelled before they reach this point.
            snackbarHostState.currentSnackbarData?.dismiss()
            job.cancel()
            state.consumeToast(active.id)
        }
    }

    val hubColors = LocalHubColors.current
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize().background(hubColors.background).testTag("log-workspace"),
    ) {
        val wideShort = isWideShort(maxWidth.value, maxHeight.value)
        // The height breakpoint is 608dp. For example, at 600dp tall and not wide-short,
        // pageMargin becomes 16dp and sectionGap becomes compactGap.
        val heightTight = maxHeight < 608.dp
        // wideShort is checked first, so a wide-short window uses compactMargin even when
        // heightTight is also true.
        val pageMargin = when {
            wideShort -> LogLayout.compactMargin
            heightTight -> 16.dp
            else -> HubTokens.SpaceSemantic.windowContentMargin.dp
        }
        val sectionGap = when {
            heightTight -> LogLayout.compactGap
            else -> HubTokens.SpaceSemantic.betweenGroups.dp
        }
        // Only a font scale strictly above 1.2 selects the wider rail; at exactly 1.2 the normal
        // width is kept.
        val railWidth = if (LocalDensity.current.fontScale > 1.2f) LogLayout.recentRailWidthLarge else LogLayout.recentRailWidth
        val titleSectionGap = if (heightTight) LogLayout.compactGap else HubTokens.SpaceSemantic.windowContentMargin.dp
        // Stacked layout when neither expanded nor wide-and-short.
        val stackResponsive = !expanded && !wideShort

        Column(
            modifier = Modifier.fillMaxSize().padding(pageMargin),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            LogTitleBand(
                stackActions = stackResponsive,
                wideShort = wideShort,
                onSettings = { state.openSettings() },
            )

            Spacer(Modifier.height(titleSectionGap))

            // The folder button prefers the picked tree URI and falls back to the plain directory.
            // If both are blank, openPath shows its empty-path toast.
            LogSessionStrip(
                recording = recording,
                intervalCount = intervalMs,
                targetDir = targetDir,
                writtenCount = writtenRows,
                feedback = feedback,
                stacked = stackResponsive,
                compact = heightTight,
                onToggle = { state.toggleRecording() },
                onOpenFolder = {
                    openPath(state, context, targetTreeUri.ifBlank { targetDir }, true)
                },
            )

            Spacer(Modifier.height(sectionGap))

            // In the wide-short case the preview and recent list sit side by side. The preview
            // takes the remaining width through weight, and the rail keeps a fixed width. Both get
            // compactHeight true whatever heightTight says.
            if (wideShort) {
                Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // onOpenFolder does nothing until a session has been saved. After that it
                    // opens the tree URI, or the folder of the saved file when no tree is set.
                    LogPreviewTable(
                        preview = preview,
                        channelCount = channelCount,
                        recording = recording,
                        lastSaved = lastSaved,
                        targetDir = targetDir,
                        currentFileName = currentFileName,
                        expanded = false,
                        compactHeader = true,
                        onOpenFolder = {
                            lastSaved?.let { session ->
                                openPath(state, context, targetTreeUri.ifBlank { folderFor(targetTreeUri, session.path) }, true)
                            }
                        },
                        onAdjustSettings = { state.openSettings() },
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                    )
                    Spacer(Modifier.width(LogLayout.compactGap))
                    // onOpenFile views the file itself, with isFolder false. onOpenFolder first maps the
                    // entry to a folder through folderFor.
                    LogRecentFiles(
                        recent = recent,
                        selected = selectedRecent,
                        files5Visible = false,
                        onSelect = { state.selectRecent(it) },
                        onOpenFile = { openPath(state, context, it, false) },
                        onOpenFolder = { openPath(state, context, folderFor(targetTreeUri, it), true) },
                        sidebarLayout = true,
                        modifier = Modifier.width(railWidth).fillMaxHeight(),
                    )
                }
            } else {
                // Stacked or expanded layout: the preview fills the height left over through
                // weight(1f), and the recent list below it takes its natural height.
                LogPreviewTable(
                    preview = preview,
                    channelCount = channelCount,
                    recording = recording,
                    lastSaved = lastSaved,
                    targetDir = targetDir,
                    currentFileName = currentFileName,
                    expanded = expanded,
                    onOpenFolder = {
                        lastSaved?.let { session ->
                            openPath(state, context, targetTreeUri.ifBlank { folderFor(targetTreeUri, session.path) }, true)
                        }
                    },
                    onAdjustSettings = { state.openSettings() },
                    modifier = Modifier.fillMaxWidth().weight(1f),
                )

                Spacer(Modifier.height(sectionGap))

                LogRecentFiles(
                    recent = recent,
                    selected = selectedRecent,
                    files5Visible = expanded,
                    onSelect = { state.selectRecent(it) },
                    onOpenFile = { openPath(state, context, it, false) },
                    onOpenFolder = { openPath(state, context, folderFor(targetTreeUri, it), true) },
                )
            }
        }

        // Placed after the Column inside BoxWithConstraints, so the toast draws over the content
        // at the bottom centre.
        Box(
            modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            HubToastHost(hostState = snackbarHostState)
        }
    }

    // The dialog is always composed and shows according to settingsOpen. The picker is launched
    // with a null initial location, so it opens wherever the system chooses.
    LogSettingsDialog(
        show = settingsOpen,
        recording = recording,
        intervalMs = intervalMs,
        targetDir = targetDir,
        error = dialogError,
        onSelectFolder = { pickTreeLauncher.launch(null) },
        onSave = { state.saveSettings(it) },
        onDismiss = { state.closeSettings() },
    )
}

/**
 * Builds the state for a recorder and device manager, then hands over to the state-driven
 * overload.
 */
@Composable
fun LogWorkspaceScreen(
    recorder: CsvLogRecorder,
    devices: DeviceManager,
    scope: CoroutineScope,
    activeDeviceId: String,
    ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    // Keyed only on recorder and devices, so a change of activeDeviceId or ioDispatcher does not
    // rebuild the state. The id is pushed by the effect below, while a new dispatcher is ignored
    // after the first composition.
    val state = remember(recorder, devices) {
        LogWorkspaceState(
            recorder = recorder,
            devices = devices,
            initialActiveDeviceId = activeDeviceId,
            workDispatcher = ioDispatcher,
        )
    }
    // Runs on the first composition and again whenever the id changes.
    LaunchedEffect(state, activeDeviceId) {
        state.setActiveDeviceId(activeDeviceId)
    }
    // attach starts collection in the caller's scope, not the composition's scope. Cancelling the
    // returned job on dispose stops the collector when the screen leaves composition or when the
    // state or scope changes. A null job means there is nothing to cancel.
    DisposableEffect(state, scope) {
        val collectorJob = state.attach(scope)
        onDispose { collectorJob?.cancel() }
    }
    LogWorkspaceScreen(recorder = recorder, state = state)
}

/**
 * Picks one of three layouts. wideShort wins over stackActions through the early returns, and the
 * title and settings button are shared composable lambdas.
 */
@Composable
private fun LogTitleBand(
    stackActions: Boolean,
    wideShort: Boolean,
    onSettings: () -> Unit,
) {
    val colors = LocalHubColors.current
    val title = @Composable {
        Column(horizontalAlignment = Alignment.Start) {
            Text(
                logText("LogPage.kc565302f"),
                color = colors.text,
                fontSize = HubTokens.Font.pageTitleSize.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(HubTokens.SpaceSemantic.betweenSameGroup.dp))
            Text(
                logText("LogPage.kdffc6a50"),
                color = colors.textSecondary,
                fontSize = HubTokens.Font.bodySize.sp,
            )
        }
    }
    val settingsButton = @Composable {
        HubButton(
            logText("LogPage.kc67aa9f0"),
            onSettings,
            modifier = Modifier.testTag("log-settings-button"),
            variant = HubButtonVariant.Secondary,
        )
    }
    // A single line: the title is never wrapped, and the subtitle takes the remaining width and is
    // cut with an ellipsis.
    if (wideShort) {
        Row(
            Modifier.fillMaxWidth().testTag("log-title-band"),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                logText("LogPage.kc565302f"),
                color = colors.text,
                fontSize = HubTokens.Font.pageTitleSize.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            Spacer(Modifier.width(LogLayout.compactGap))
            Text(
                logText("LogPage.kdffc6a50"),
                modifier = Modifier.weight(1f),
                color = colors.textSecondary,
                fontSize = HubTokens.Font.bodySize.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.width(LogLayout.compactGap))
            settingsButton()
        }
        return
    }
    // The button goes on its own line under the title, aligned to the end.
    if (stackActions) {
        Column(Modifier.fillMaxWidth().testTag("log-title-band"), horizontalAlignment = Alignment.Start) {
            title()
            Spacer(Modifier.height(HubTokens.SpaceSemantic.betweenSameGroup.dp))
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                settingsButton()
            }
        }
        return
    }
    // Default row: the weighted spacer pushes the button to the far end.
    Row(
        Modifier.fillMaxWidth().testTag("log-title-band"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        title()
        Spacer(Modifier.weight(1f))
        settingsButton()
    }
}

/**
 * Checks run in order: blank path, then unresolvable URI with the path as the toast argument, then
 * launch failure. For example, a missing file at "/sdcard/a.csv" fails at resolveViewUri and emits
 * failKey with that path.
 */
private fun openPath(state: LogWorkspaceState, context: Context, path: String, isFolder: Boolean) {
    val themeKey = if (isFolder) "LogPage.k845c8f57" else "LogPage.k4294f8ac"
    val emptyKey = if (isFolder) "LogPage.kbf0fe273" else "LogPage.k246eebf7"
    val failKey = if (isFolder) "LogPage.k809f8c7e" else "LogPage.k246eebf7"
    if (path.isBlank()) {
        state.emitToast(emptyKey)
        return
    }
    val uri = resolveViewUri(context, path)
    if (uri == null) {
        state.emitToast(failKey, path)
        return
    }
    if (!launchView(context, uri, isFolder)) {
        state.emitToast(themeKey)
    }
}

/**
 * A content URI maps to the tree only when a tree is set; otherwise the path is handled as a file.
 * "/data/logs/a.csv" gives "/data/logs", while "a.csv" has no parent and gives "", which openPath
 * reports as an empty path.
 */
private fun folderFor(treeUri: String, path: String): String {
    if (treeUri.isNotBlank() && path.startsWith("content://")) return treeUri
    return File(path).parent.orEmpty()
}

private fun resolveViewUri(context: Context, path: String): Uri? {
    // A content URI is parsed as given and not checked for existence.
    if (path.startsWith("content://")) {
        return runCatching { Uri.parse(path) }.getOrNull()
    }
    val filePath = path.let {
        // A file URI is reduced to its path; anything else is treated as a file path.
        if (it.startsWith("file://")) runCatching { Uri.parse(it).path }.getOrNull().orEmpty() else it
    }
    val file = File(filePath)
    // Only an existing, non-empty path goes on. The FileProvider authority is the package name
    // plus ".fileprovider" and must match the manifest. A file outside the provider's configured
    // roots throws, which turns into null.
    if (filePath.isEmpty() || !file.exists()) return null
    return runCatching {
        FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
    }.getOrNull()
}

/**
 * Any exception, including having no activity that handles the intent, returns false.
 * FLAG_ACTIVITY_NEW_TASK allows starting from a non-Activity context, and the read grant lets the
 * viewer open the content URI.
 */
private fun launchView(context: Context, uri: Uri, isFolder: Boolean): Boolean =
    runCatching {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, if (isFolder) "resource/folder" else "text/csv")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        true
    }.getOrDefault(false)

/*
 * Lays out the screen as a Scaffold whose top bar, bottom navigation and body all receive the
 * shared state built by MainAppContent. It also overlays the TCP service panel while framingDialog
 * is true. The same tab MutableState goes to the bottom navigation and the workspace, so a tab
 * picked in one changes the page shown in the other. The toolbar receives tcpOn and framingDialog,
 * which lets it open the panel. The panel's callbacks write to preferences, the live server and
 * the framing state, then close it.
 */
package com.talvifen.hub

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import com.talvifen.hub.core.Device
import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.core.SampleBuffer
import com.talvifen.hub.core.TagDatabase
import com.talvifen.hub.core.automation.Executor
import com.talvifen.hub.core.logging.CsvLogRecorder
import com.talvifen.hub.core.scheduler.Scheduler
import com.talvifen.hub.core.timeline.TimelineEngine
import com.talvifen.hub.transport.NetworkInterfaceStatus
import com.talvifen.hub.transport.TcpFraming
import com.talvifen.hub.ui.AppLanguage
import com.talvifen.hub.ui.screens.log.LogWorkspaceState
import com.talvifen.hub.ui.shell.HubNavItem
import com.talvifen.hub.ui.shell.TcpServicePanel

// The main Scaffold layout: top bar, bottom navigation and page body.
// Also shows the TCP service panel while framingDialog is set.
internal class MainScaffoldContent(
    private val activity: MainActivity,
    private val recording: State<Boolean>,
    private val logState: LogWorkspaceState,
    private val lang: AppLanguage,
    private val activeId: String?,
    private val currentDevice: Device?,
    private val deviceList: List<Device>,
    private val tcpOn: MutableState<Boolean>,
    private val framingDialog: MutableState<Boolean>,
    private val navItems: List<HubNavItem>,
    private val tab: MutableState<String>,
    private val pageStateHolder: SaveableStateHolder,
    private val tags: TagDatabase,
    private val devices: DeviceManager,
    private val buf: SampleBuffer,
    private val timelineEngine: TimelineEngine,
    private val executor: Executor,
    private val scheduler: Scheduler,
    private val recorder: CsvLogRecorder,
    private val framing: MutableState<TcpFraming>,
    private val serviceHost: String?,
    private val interfaceStatuses: List<NetworkInterfaceStatus>
) {
    @Composable
    operator fun invoke() {
        // safeDrawing insets reach the body as the padding p, which MainWorkspaceContent takes so
        // pages stay clear of system bars and cutouts.
        Scaffold(
            contentWindowInsets = WindowInsets.safeDrawing,
            topBar = { MainActivityToolbar(activity, recording, logState, lang, activeId, currentDevice, deviceList, tcpOn, framingDialog) },
            bottomBar = { MainActivityBottomNav(navItems, tab) },
            content = { p ->
                MainWorkspaceContent(
                    pageStateHolder = pageStateHolder,
                    tabState = tab,
                    tags = tags,
                    devices = devices,
                    buffer = buf,
                    activeId = activeId,
                    timelineEngine = timelineEngine,
                    activity = activity,
                    executor = executor,
                    lang = lang,
                    scheduler = scheduler,
                    recorder = recorder,
                    logState = logState
                )(p)
            }
        )

        // Selecting a framing stores it, applies it to the running server and closes the panel.
        if (framingDialog.value) {
            TcpServicePanel(
                serviceAddress = serviceHost?.let { "$it:5000" },
                interfaces = interfaceStatuses,
                framing = framing.value,
                onSelectFraming = { selected ->
                    activity.prefs.edit().putString(
                        "tcp_framing",
                        if (selected == TcpFraming.Mbap) "mbap" else "rtu"
                    ).apply()
                    activity.tcpServer?.framing = selected
                    framing.value = selected
                    framingDialog.value = false
                },
                onDismiss = { framingDialog.value = false }
            )
        }
    }
}

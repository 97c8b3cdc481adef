/*
 * Chooses and renders one workspace page from a shared tab string. Each page gets the engines,
 * stores and active device id this object was built with. The constructor captures everything
 * once, and invoke reads tabState on each recomposition, so changing that state elsewhere swaps
 * the page. Device-page callbacks and event streams all go through activity.deviceTransport, which
 * may be null: streams are then passed as null, actions do nothing, and isPowerReadBackDefault
 * answers true. Background work launches on activity.scope, using Dispatchers.IO where device I/O
 * happens.
 */
package com.talvifen.hub

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.core.SampleBuffer
import com.talvifen.hub.core.TagDatabase
import com.talvifen.hub.core.automation.Executor
import com.talvifen.hub.core.logging.CsvLogRecorder
import com.talvifen.hub.core.scheduler.Scheduler
import com.talvifen.hub.core.timeline.TimelineEngine
import com.talvifen.hub.ui.AppLanguage
import com.talvifen.hub.ui.screens.about.AboutWorkspaceScreen
import com.talvifen.hub.ui.screens.automation.AutomationWorkspaceScreen
import com.talvifen.hub.ui.screens.console.ConsoleWorkspaceScreen
import com.talvifen.hub.ui.screens.device.DeviceWorkspaceScreen
import com.talvifen.hub.ui.screens.log.LogWorkspaceScreen
import com.talvifen.hub.ui.screens.log.LogWorkspaceState
import com.talvifen.hub.ui.screens.monitor.MonitorScreen
import com.talvifen.hub.ui.screens.schedule.ScheduleWorkspaceScreen
import com.talvifen.hub.ui.screens.timeline.TimelineWorkspaceScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/** 主工作区内容：按当前标签切换设备 / 监视 / 控制台 / 定时 / 工作流 / 曲线 / 日志 / 关于页面，
 *  未知标签显示关于页。以参数代替 MainActivity 捕获的局部可变态。 */
internal class MainWorkspaceContent(
    private val pageStateHolder: SaveableStateHolder,
    private val tabState: MutableState<String>,
    private val tags: TagDatabase,
    private val devices: DeviceManager,
    private val buffer: SampleBuffer,
    private val activeId: String?,
    private val timelineEngine: TimelineEngine,
    private val activity: MainActivity,
    private val executor: Executor,
    private val lang: AppLanguage,
    private val scheduler: Scheduler,
    private val recorder: CsvLogRecorder,
    private val logState: LogWorkspaceState,
) {
    /**
     * As an operator invoke, an instance is called like a composable function, content(pad). It
     * recomposes whenever tabState changes, because that state's value is read inside.
     */
    @Composable
    operator fun invoke(pad: PaddingValues) {
        // The caller's pad is applied first, then imePadding adds the soft-keyboard inset so page
        // content stays above the on-screen keyboard.
        Box(Modifier.fillMaxSize().padding(pad).imePadding()) {
            // Read once to serve as the key for saved state. The when below reads the same state
            // within the same composition, so both see one value.
            val tab = tabState.value
            // Each tab's rememberSaveable values are stored under that tab's own key. Leaving a
            // page and returning to it restores what the page saved instead of starting it fresh.
            pageStateHolder.SaveableStateProvider(tab) {
                // Tab names are matched exactly as strings, and any other value, including an
                // empty string, falls to the About page. A null activeId becomes an empty id for
                // most pages, while the device page receives it as null.
                when (tabState.value) {
                    "monitor" -> MonitorScreen(
                        tags = tags,
                        devices = devices,
                        buffer = buffer,
                        deviceId = activeId ?: "",
                    )
                    "console" -> ConsoleWorkspaceScreen(
                        tags = tags,
                        devices = devices,
                        samples = buffer,
                        deviceId = activeId ?: "",
                    )
                    "schedule" -> ScheduleWorkspaceScreen(
                        scheduler = scheduler,
                        tags = tags,
                        devices = devices,
                        scope = activity.scope,
                    )
                    "automation" -> AutomationWorkspaceScreen(
                        tags = tags,
                        devices = devices,
                        executor = executor,
                        flowsDir = File(activity.filesDir, "flows"),
                        reportsDir = File(activity.filesDir, "reports"),
                        scope = activity.scope,
                        lang = lang,
                        activeDeviceId = activeId ?: "",
                    )
                    "timeline" -> TimelineWorkspaceScreen(
                        engine = timelineEngine,
                        tags = tags,
                        devices = devices,
                        scope = activity.scope,
                        selectedDeviceId = activeId.orEmpty(),
                    )
                    "log" -> LogWorkspaceScreen(
                        recorder = recorder,
                        state = logState,
                    )
                    "device" -> DeviceWorkspaceScreen(
                        devices = devices,
                        tags = tags,
                        scope = activity.scope,
                        activeDeviceId = activeId,
                        onDeviceRemoved = { idx -> activity.scope.launch(Dispatchers.IO) { chooseDevice(activity, idx) } },
                        deviceEvents = activity.deviceTransport?.deviceEvents,
                        writeFailures = activity.deviceTransport?.writeFailures,
                        transportFault = activity.deviceTransport?.transportFault,
                        wifiSettings = activity.deviceTransport?.wifiSettingsRead,
                        wifiSaveResult = activity.deviceTransport?.wifiSaveResults,
                        fwState = activity.deviceTransport?.firmwareEvents,
                        onStartFwWifi = { idx, uri -> activity.startFirmwareFromUri(idx, uri) },
                        onFwCancel = { idx -> activity.deviceTransport?.cancelFirmwareUpgrade(idx) },
                        isFirmwareUpgrading = { idx -> activity.deviceTransport?.isUpgrading(idx) == true },
                        loadWifiSettings = { idx ->
                            val t = activity.deviceTransport
                            val cached = t?.cachedWifiSettings(idx)
                            if (cached != null) cached else {
                                // Reached only when the transport has no cached settings for this
                                // index, including when the transport itself is null. The device
                                // is then looked up by the same index.
                                val dev = devices.deviceById(idx)
                                // Only devices flagged isCdc get a live read. An unknown index or
                                // a non-CDC device returns null for the screen to handle.
                                if (dev != null && dev.isCdc) {
                                    // withContext makes this callback suspending and moves the
                                    // read onto the IO dispatcher. The caller resumes with its
                                    // result once the read finishes.
                                    withContext(Dispatchers.IO) { loadWifiSettings(t, idx) }
                                } else null
                            }
                        },
                        isPowerReadBackDefault = { idx, ch ->
                            activity.deviceTransport?.isDefaultPowerReadBack(idx, ch) ?: true
                        },
                        onRefreshFromDevice = { idx -> activity.deviceTransport?.rereadDeviceConfig(idx) },
                        onSaveWifi = { idx, ssid, pass, write -> activity.saveWifiSettings(idx, ssid, pass, write) },
                    )
                    else -> AboutWorkspaceScreen()
                }
            }
        }
    }
}

/*
 * Builds the root composable from the activity's state holders. It unwraps those holders and
 * derives the device list and the current device from them. It also creates the tab, framing and
 * panel state, then passes everything into the scaffold. The device list is cached by a remember
 * keyed on a counter, which launchDeviceWatchers receives, and on the active id. The tab, TCP and
 * framing values are handed down as MutableState, so child composables write back into the same
 * objects read here.
 */
package com.talvifen.hub

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import kotlinx.coroutines.coroutineScope
import com.talvifen.hub.transport.TcpFraming
import com.talvifen.hub.ui.AppLanguage
import com.talvifen.hub.ui.shell.ProvideWindowEnvelope
import com.talvifen.hub.ui.shell.hubNavItems
import com.talvifen.hub.ui.strings

// Root app content: collects the activity state, sets up side effects
// (device refresh, tab synchronization, back handler) and hands the layout
// to MainScaffoldContent inside ProvideWindowEnvelope.
internal class MainAppContent(
    private val activity: MainActivity,
    private val lang: AppLanguage
) {
    @Composable
    operator fun invoke() {
        val s = strings()
        // Each !! assumes the activity has set that holder before this content composes; a null at
        // this point throws NullPointerException.
        val tags = activity.tagsState.value!!
        val devices = activity.devicesState.value!!
        val buf = activity.bufferState.value!!
        val timelineEngine = activity.timelineEngineState.value!!
        val scheduler = activity.schedulerState.value!!
        val executor = activity.executorState.value!!
        val recorder = activity.recorderState.value!!
        val logState = activity.logStateState.value!!
        // activeId may be null, in which case no device matches and currentDevice is null.
        val activeId = activity.activeIdState.value

        val recording = recorder.recordingState.collectAsState()

        // The device list is re-read whenever the poll bumps refreshTick
        // or the active device changes.
        val refreshTick = remember { mutableIntStateOf(0) }
        // Keyed on the devices instance, so the watchers restart only when the manager object
        // changes. coroutineScope keeps the effect suspended until all launched children finish,
        // and leaving composition cancels them.
        LaunchedEffect(devices) {
            coroutineScope { launchDeviceWatchers(devices, refreshTick) }
        }
        // Reading intValue here subscribes this composable, so every bump recomposes it and
        // changes the remember key below.
        val tick = refreshTick.intValue
        // If the tick goes from 3 to 4, devices.devices() runs again. With the same tick and
        // activeId, the cached list is reused.
        val deviceList = remember(tick, activeId) { devices.devices() }
        val currentDevice = deviceList.firstOrNull { it.id == activeId }

        val navItems = hubNavItems(s)
        val pageStateHolder = rememberSaveableStateHolder()
        // rememberSaveable keeps the selected tab across configuration changes and saved-state
        // restoration.
        val tab = rememberSaveable { mutableStateOf("console") }

        // Keyed on the item ids only, so the default-tab check reruns when items are added,
        // removed or reordered, not when labels change with the language.
        LaunchedEffect(navItems.map { it.id }) {
            selectDefaultTab(navItems, tab)
        }

        // The handler is enabled only away from the console tab; on console, back falls through to
        // the default behaviour.
        BackHandler(tab.value != "console") { tab.value = "console" }

        // TCP server state
        val tcpOn = remember { mutableStateOf(activity.tcpServer?.isListening == true) }
        val framingDialog = remember { mutableStateOf(false) }
        // Prefers the running server's framing, else the stored preference with "rtu" as fallback;
        // remember reads this once, and later changes arrive through the panel callback.
        val framing = remember {
            mutableStateOf(
                activity.tcpServer?.framing
                    ?: TcpFraming.fromPreference(activity.prefs.getString("tcp_framing", "rtu"))
            )
        }
        // Without a discovery object this gives an empty list, and serviceHost below is null.
        val interfaceStatuses = activity.discovery?.interfaceStatus?.collectAsState()?.value
            ?: emptyList()
        val serviceHost = activity.discovery?.lastServiceAddress?.collectAsState()?.value

        ProvideWindowEnvelope {
            MainScaffoldContent(
                activity = activity,
                recording = recording,
                logState = logState,
                lang = lang,
                activeId = activeId,
                currentDevice = currentDevice,
                deviceList = deviceList,
                tcpOn = tcpOn,
                framingDialog = framingDialog,
                navItems = navItems,
                tab = tab,
                pageStateHolder = pageStateHolder,
                tags = tags,
                devices = devices,
                buf = buf,
                timelineEngine = timelineEngine,
                executor = executor,
                scheduler = scheduler,
                recorder = recorder,
                framing = framing,
                serviceHost = serviceHost,
                interfaceStatuses = interfaceStatuses
            )()
        }
    }
}

/*
 * Builds the main toolbar from activity state and wires each toolbar action back to the activity:
 * sampling rate, log recording, TCP server, language and device selection. Sampling and device
 * changes reach the transport in coroutines on the IO dispatcher in the activity scope. The
 * passed-in state objects are updated directly in the click handlers.
 */
package com.talvifen.hub

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.talvifen.hub.core.Device
import com.talvifen.hub.ui.AppLanguage
import com.talvifen.hub.ui.screens.log.LogWorkspaceState
import com.talvifen.hub.ui.shell.DevicePillItem
import com.talvifen.hub.ui.shell.HubToolbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun MainActivityToolbar(
    activity: MainActivity,
    recording: State<Boolean>,
    logState: LogWorkspaceState,
    language: AppLanguage,
    activeId: String?,
    currentDevice: Device?,
    deviceList: List<Device>,
    tcpOn: MutableState<Boolean>,
    framingDialog: MutableState<Boolean>,
) {
    // A new rate is stored in the state before the IO call applies it, so the toolbar shows it at
    // once.
    HubToolbar(
        samplingHz = activity.sampleRateState.value.toInt(),
        onSamplingChange = { hz ->
            activity.sampleRateState.value = hz
            activity.scope.launch(Dispatchers.IO) { activity.applySampleRate(hz) }
        },
        recording = recording.value,
        onToggleRecording = { toggleRecording(logState, recording) },
        tcpEnabled = tcpOn.value,
        onToggleTcp = { toggleTcp(activity, tcpOn) },
        onLongPressTcp = { framingDialog.value = true },
        language = language,
        onToggleLanguage = { activity.toggleLanguage() },
        activeDeviceId = activeId.orEmpty(),
        activeDeviceName = currentDevice?.displayName(),
        activeDeviceOnline = currentDevice?.online,
        devices = deviceList.map { DevicePillItem(it.id, it.displayName()) },
        onSelectDevice = { id ->
            activity.scope.launch(Dispatchers.IO) {
                activity.selectDeviceOnTransport(id)
            }
        },
    )
}

/**
 * This chooses between start and stop by the current flag but never writes the flag, so the flag
 * changes only through the log state.
 */
private fun toggleRecording(logState: LogWorkspaceState, recording: State<Boolean>) {
    if (recording.value) {
        logState.stop()
    } else {
        logState.start()
    }
}

// The TCP flag only turns on when the server actually starts listening.
private fun toggleTcp(activity: MainActivity, tcpOn: MutableState<Boolean>) {
    val on = tcpOn.value
    val newState = if (on) {
        activity.tcpServer?.close()
        false
    } else {
        // A missing server counts as not listening, so the flag stays false.
        activity.tcpServer?.listen() == true
    }
    tcpOn.value = newState
}

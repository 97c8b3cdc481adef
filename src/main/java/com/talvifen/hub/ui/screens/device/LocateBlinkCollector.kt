/*
 * Copies locate-blink on/off flags into the state's blinking value, skipping pairs whose id is not
 * the active device.
 */
package com.talvifen.hub.ui.screens.device

import kotlinx.coroutines.flow.FlowCollector

internal class LocateBlinkCollector(
    private val state: DeviceWorkspaceState,
) : FlowCollector<Pair<String, Boolean>> {
    override suspend fun emit(value: Pair<String, Boolean>) {
        val (id, on) = value
        if (id == state.activeId) state._locateBlinking.value = on
    }
}

/*
 * Renders the device workspace's channel section: the channel list is read from a Compose State
 * and passed to ChannelWorkspaceSection with callbacks bound to the workspace state and a layout
 * modifier chosen by window envelope.
 */
package com.talvifen.hub.ui.screens.device

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talvifen.hub.core.Channel
import com.talvifen.hub.ui.shell.WindowEnvelope

internal class ChannelSectionContent(
    private val device: com.talvifen.hub.core.Device,
    private val state: DeviceWorkspaceState,
    private val wideShort: Boolean,
    private val envelope: WindowEnvelope,
    private val channelsState: androidx.compose.runtime.State<List<Channel>>,
) : @Composable () -> kotlin.Unit {
    @Composable
    override fun invoke() {
        // Reading through the delegate during composition subscribes this content to channel list
        // updates, so it recomposes when the State changes.
        val channels by channelsState
        // Each bound reference is remembered per state, so the same object is passed on every
        // recomposition until the state instance changes.
        val isDefaultsReadBack = remember(state) { state::isDefaultsReadBack }
        val rereadConfig = remember(state) { state::rereadConfig }
        val setDefaultPower = remember(state) { state::setChannelDefaultPower }
        val setDefaultData = remember(state) { state::setChannelDefaultData }
        ChannelWorkspaceSection(
            device = device,
            channels = channels,
            isDefaultsReadBack = isDefaultsReadBack,
            onReread = rereadConfig,
            onSetDefaultPower = setDefaultPower,
            onSetDefaultData = setDefaultData,
            wideShort = wideShort,
            modifier = if (envelope == WindowEnvelope.EXPANDED) {
                Modifier
                    .fillMaxSize()
                    .padding(end = 24.dp)
            } else {
                Modifier.fillMaxSize()
            },
        )
    }
}

/*
 * Draws the console rail row for the channel at an index, using the device, selected id and select
 * callback passed in; the row is marked selected when its id matches, and a click reports that id.
 */
package com.talvifen.hub.ui.screens.console

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.talvifen.hub.core.Channel
import com.talvifen.hub.core.Device

/** Renders one channel row of the console rail, marking the selected channel. */
class ConsoleRailItemContent(
    private val items: List<Channel>,
    private val device: Device,
    private val selectedChannelId: String,
    private val onSelect: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val channel = items[index]
        ConsoleChannelRow(
            device = device,
            channel = channel,
            selected = channel.id == selectedChannelId,
            onClick = { onSelect(channel.id) }
        )
    }
}

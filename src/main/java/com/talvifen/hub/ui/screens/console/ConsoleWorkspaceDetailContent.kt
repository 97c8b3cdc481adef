/*
 * Supplies the body of the detail pane as a composable function object. When the screen data holds
 * a device and a channel is selected, it reads whether that channel's id is in the shared
 * frozenIds set. It then builds a remembered toggle that adds or removes that id, and passes both
 * to ConsoleDetailPanel at full width. ConsoleWorkspaceLayout creates this object on each pass and
 * wraps it under the same key it uses for tracing.
 */
package com.talvifen.hub.ui.screens.console

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import com.talvifen.hub.core.Channel
import com.talvifen.hub.core.SampleBuffer
import com.talvifen.hub.core.TagDatabase

/**
 * Renders the detail panel for the selected channel.
 * Handles the freeze toggle.
 */
internal class ConsoleWorkspaceDetailContent(
    private val data: ConsoleData,
    private val selectedChannel: Channel?,
    private val deviceId: String,
    private val tags: TagDatabase,
    private val samples: SampleBuffer,
    private val signalStore: ConsoleSignalStore,
    private val frozenIds: MutableState<Set<String>>,
    private val wideShort: Boolean,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // The body is skipped only when the low two bits of changed are exactly 2 and the composer
        // reports skipping. For example, changed = 6 gives 6 and 3 = 2, so the panel keeps its
        // previous output.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Start and end tracing sit behind the same check, so they always pair up.
            if (isTraceInProgress()) {
                traceEventStart(
                    1089819259, changed, -1,
                    "com.talvifen.hub.ui.screens.console.ConsoleWorkspaceScreen.<anonymous>.<anonymous> (ConsoleScreen.kt:357)"
                )
            }
            val d = data.device
            val ch = selectedChannel
            // Nothing is emitted when either the device or the selected channel is null, but the
            // trace still ends below.
            if (d != null && ch != null) {
                // Reading frozenIds.value during composition subscribes this body to the set, so a
                // toggle recomposes it with the new flag.
                val frozen = ch.id in frozenIds.value
                composer.startReplaceableGroup(927025207)
                // The toggle is rebuilt only when the frozenIds holder or the channel instance
                // differs from last time. Otherwise the stored lambda is reused, and the panel
                // receives the same callback object.
                val invalid = composer.changed(frozenIds) or composer.changedInstance(ch)
                var remembered = composer.rememberedValue()
                if (invalid || remembered == Composer.Empty) {
                    // Set plus and minus return new sets, and assigning one replaces the state
                    // value. For example, with {a} and channel b, true stores {a, b}, and false
                    // then stores {a} again. Adding a present id or removing an absent one leaves
                    // an equal set.
                    remembered = { f: Boolean ->
                        frozenIds.value = if (f) frozenIds.value + ch.id else frozenIds.value - ch.id
                    }
                    composer.updateRememberedValue(remembered)
                }
                @Suppress("UNCHECKED_CAST")
                val onToggleFreeze = remembered as (Boolean) -> Unit
                // Must close the group opened just before the remember step, or later group keys
                // would be misaligned.
                composer.endReplaceableGroup()
                ConsoleDetailPanel(
                    d,
                    ch,
                    deviceId,
                    tags,
                    samples,
                    signalStore,
                    frozen,
                    onToggleFreeze,
                    Modifier.fillMaxWidth(),
                    wideShort,
                    composer,
                    100663296,
                    0,
                )
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

}

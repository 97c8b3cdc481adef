/*
 * Lays out the console workspace inside a BoxWithConstraints scope. It reads the available size to
 * decide the wide-and-short flag and works out whether the detail pane is active. It then gives
 * HubDetailScaffold two composable lambdas, one wrapping ConsoleWorkspaceScreenContent for the
 * main area and one wrapping ConsoleWorkspaceDetailContent for the detail pane. Most constructor
 * values pass straight through to those two objects. The only state this class writes itself is
 * detailOpen, set to false by the remembered close callback.
 */
package com.talvifen.hub.ui.screens.console

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.talvifen.hub.core.Channel
import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.core.SampleBuffer
import com.talvifen.hub.core.TagDatabase
import com.talvifen.hub.ui.shell.HubDetailScaffold
import com.talvifen.hub.ui.shell.isWideShort
import kotlinx.coroutines.CoroutineScope

/**
 * Renders the top-level content for ConsoleWorkspaceScreen in a HubDetailScaffold.
 * The detail pane is shown while it is open and a device and channel are selected.
 *
 * Dispatches to ConsoleWorkspaceMainContent and ConsoleWorkspaceDetailContent.
 */
internal class ConsoleWorkspaceLayout(
    private val data: ConsoleData,
    private val selectedChannel: Channel?,
    private val detailOpen: MutableState<Boolean>,
    private val interlockActive: Boolean,
    private val interlockText: String,
    private val canAllOn: Boolean,
    private val canAllOff: Boolean,
    private val devices: DeviceManager,
    private val tags: TagDatabase,
    private val poweredOnFormat: String,
    private val nothingOnText: String,
    private val nothingOffText: String,
    private val scanning: MutableState<Boolean>,
    private val scanningText: String,
    private val scope: CoroutineScope,
    private val scanNotFoundText: String,
    private val selectedId: MutableState<String>,
    private val feedback: MutableState<String>,
    private val showFeedback: (String) -> Unit,
    private val confirmCount: MutableIntState,
    private val confirmAllOff: MutableState<Boolean>,
    private val compact: Boolean,
    private val deviceId: String,
    private val samples: SampleBuffer,
    private val signalStore: ConsoleSignalStore,
    private val frozenIds: MutableState<Set<String>>,
) : Function3<BoxWithConstraintsScope, Composer, Int, Unit> {

    override fun invoke(
        boxScope: BoxWithConstraintsScope,
        composer: Composer,
        changed: Int,
    ) {
        // dirty starts as the caller's change bits and may gain one bit describing boxScope.
        var dirty = changed
        if ((dirty and 6) == 0) {
            // When neither the 2 bit nor the 4 bit is set, the composer is asked about boxScope. A
            // change is recorded as 4 and no change as 2.
            dirty = dirty or if (composer.changed(boxScope)) 4 else 2
        }
        // 0x13 keeps the 1, 2 and 16 bits, and the body is skipped only when the result is 18 and
        // the composer is skipping. For example, dirty = 18 skips, while dirty = 20 (boxScope
        // changed) runs the body.
        if ((dirty and 0x13) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    2010457065, dirty, -1,
                    "com.talvifen.hub.ui.screens.console.ConsoleWorkspaceScreen.<anonymous> (ConsoleScreen.kt:252)"
                )
            }
            // Computed once per pass from the current constraints. That single value feeds both
            // content objects and the scaffold, so they cannot disagree within a pass.
            val wideShort = isWideShort(boxScope.maxWidth, boxScope.maxHeight)

            // All three conditions must hold, so detailOpen set to true with no selected channel
            // still keeps the pane inactive. ConsoleWorkspaceDetailContent checks device and
            // channel again before drawing.
            val detailActive = detailOpen.value && data.device != null && selectedChannel != null
            composer.startReplaceableGroup(-986283462)
            // close is rebuilt only when the detailOpen holder itself changes. The lambda writes
            // into that exact holder, so reusing it for a new holder would write to the old one.
            val invalid = composer.changed(detailOpen)
            var remembered = composer.rememberedValue()
            if (invalid || remembered == Composer.Empty) {
                remembered = { detailOpen.value = false }
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val close = remembered as () -> Unit
            // Closes the replaceable group around the remember step; start and end must stay
            // balanced.
            composer.endReplaceableGroup()

            // Each composableLambda keeps a lambda under a fixed key and swaps in the new block.
            // The freshly built content objects therefore carry this pass's values. The detail key
            // equals the trace key that ConsoleWorkspaceDetailContent uses.
            HubDetailScaffold(
                detailActive,
                close,
                composableLambda(
                    composer, 2090875130, true,
                    ConsoleWorkspaceScreenContent(
                        wideShort = wideShort,
                        data = data,
                        interlockActive = interlockActive,
                        interlockText = interlockText,
                        canAllOn = canAllOn,
                        canAllOff = canAllOff,
                        devices = devices,
                        tags = tags,
                        poweredOnFormat = poweredOnFormat,
                        nothingOnText = nothingOnText,
                        nothingOffText = nothingOffText,
                        scanning = scanning,
                        scanningText = scanningText,
                        scope = scope,
                        scanNotFoundText = scanNotFoundText,
                        selectedChannel = selectedChannel,
                        selectedId = selectedId,
                        detailOpen = detailOpen,
                        feedback = feedback,
                        showFeedback = showFeedback,
                        confirmCount = confirmCount,
                        confirmAllOff = confirmAllOff,
                        compact = compact,
                    )
                ),
                composableLambda(
                    composer, 1089819259, true,
                    ConsoleWorkspaceDetailContent(
                        data = data,
                        selectedChannel = selectedChannel,
                        deviceId = deviceId,
                        tags = tags,
                        samples = samples,
                        signalStore = signalStore,
                        frozenIds = frozenIds,
                        wideShort = wideShort,
                    )
                ),
                wideShort,
                wideShort,
                composer,
                3456,
                0,
            )
            // Ends the trace started above under the same condition.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

}

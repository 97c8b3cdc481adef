package com.talvifen.hub.ui.screens.timeline

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Captures the arguments of a timeline workbench call and forwards them, together with the
 * composer and the changed flags it is invoked with.
 */
class TimelineWorkbenchLambda5(
    private val state: TimelineUiState,
    private val enabled: Boolean,
    private val onSelectTab: (TimelineTab) -> Unit,
    private val onOpen: () -> Unit,
    private val onClose: () -> Unit,
    private val onRun: () -> Unit,
    private val onStop: () -> Unit,
    private val onFilter: (Any?) -> Unit,
    private val modifier: Modifier,
    private val mask: Int,
    private val defaultMask: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * p1 is the composer and p2 the changed flags; both are appended after the captured arguments,
     * and mask and defaultMask pass through unchanged, so the constructor order must match
     * timelineWorkbenchBody's parameter order.
     */
    override operator fun invoke(
        p1: Composer?,
        p2: Int,
    ) {
        timelineWorkbenchBody(
            state,
            enabled,
            onSelectTab,
            onOpen,
            onClose,
            onRun,
            onStop,
            onFilter,
            modifier,
            mask,
            defaultMask,
            p1,
            p2,
        )
    }
}

package com.talvifen.hub.ui.screens.timeline

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Captures the arguments of a timeline workbench header call and forwards them, together with
 * the composer and the changed flags it is invoked with.
 */
class TimelineWorkbenchLambda8(
    private val state: TimelineUiState,
    private val enabled: Boolean,
    private val onPrimary: () -> Unit,
    private val onSecondary: () -> Unit,
    private val onTertiary: () -> Unit,
    private val onSelectTab: (TimelineTab) -> Unit,
    private val modifier: Modifier,
    private val mask: Int,
    private val defaultMask: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * Captured arguments reach timelineWorkbenchHeader in constructor order, followed by composer
     * p1 and flags p2; mask and defaultMask are forwarded untouched, so reordering fields shifts
     * what the header receives.
     */
    override operator fun invoke(
        p1: Composer?,
        p2: Int,
    ) {
        timelineWorkbenchHeader(
            state,
            enabled,
            onPrimary,
            onSecondary,
            onTertiary,
            onSelectTab,
            modifier,
            mask,
            defaultMask,
            p1,
            p2,
        )
    }
}

/*
 * Turns raw [HubTokens] numbers into dp sizes by summing or scaling tokens and converting each
 * result with `.dp`. The values are object properties, set once in declaration order when the
 * object is first used. That order matters where one size reads another: `miniWaveWidth` reuses
 * `tickTarget`, which is declared above it.
 */
package com.talvifen.hub.ui.screens.timeline

import androidx.compose.ui.unit.dp
import com.talvifen.hub.ui.design.HubTokens

/**
 * Measurement-driving sizes of the Timeline screen and its member files,
 * derived from [HubTokens].
 */
internal object TimelineLayout {
    // --- Tick label spacing and segment edge sizes. ---
    val tickTarget = (HubTokens.Timeline.rulerHeight + HubTokens.Control.buttonHeight + HubTokens.SpaceSemantic.betweenSameGroup).dp
    /**
     * Half the segment height, so a corner of this radius rounds each segment end fully.
     */
    val segmentRadius = (HubTokens.Timeline.segmentHeight / 2).dp
    val edgeVisualWidth = HubTokens.Timeline.segmentGap.dp
    /**
     * Multiplies before dividing, so with integer tokens 3/4 is not first truncated to 0; a height
     * of 24 gives 18.
     */
    val edgeVisualHeight = (HubTokens.Timeline.segmentHeight * 3 / 4).dp
    /**
     * The edge's touch area is sized from its own tokens, not from the visual edge above.
     */
    val edgeHitWidth = HubTokens.Timeline.segmentHeight.dp
    val edgeHitHeight = HubTokens.Control.buttonHeight.dp

    // --- Window-size branch geometry. ---
    val shortWindowThreshold = (HubTokens.Timeline.railMinWidth * 3).dp
    val wideShortMinWidth = (HubTokens.Timeline.drawerWidth * 2).dp
    val emptyPanelMaxWidth = (HubTokens.Timeline.railMaxWidth + HubTokens.Timeline.railMinWidth).dp
    /**
     * Seventy percent of the rail's minimum width; a token of 100 gives 70.dp.
     */
    val compactRailWidth = (HubTokens.Timeline.railMinWidth * 7 / 10).dp

    // --- mini-wave + plan card. ---
    val miniWaveWidth = tickTarget
    val miniWaveHeight = HubTokens.Timeline.laneHeight.dp
    val planCardHeight = (HubTokens.Timeline.workbenchCollapsed * 2 + HubTokens.SpaceSemantic.betweenGroups).dp

    // --- left drawer padding. ---
    val drawerTopPadding = HubTokens.SpaceSemantic.windowContentMargin.dp + 56.dp + HubTokens.SpaceSemantic.betweenGroups.dp
    /**
     * Clears the status bar plus one group gap and the window margin, summed before one dp
     * conversion.
     */
    val drawerBottomPadding = (HubTokens.Timeline.statusBarHeight + HubTokens.SpaceSemantic.betweenGroups +
        HubTokens.SpaceSemantic.windowContentMargin).dp

    // --- new-timeline dialog. ---
    val dialogMinWidth = HubTokens.Timeline.drawerWidth.dp + 120.dp
    /**
     * The dialog's maximum width is the drawer and rail widths together.
     */
    val dialogMaxWidth = (HubTokens.Timeline.drawerWidth + HubTokens.Timeline.railWidth).dp
    val dialogScreenMargin = HubTokens.SpaceSemantic.betweenGroups.dp
    /**
     * The form is as wide as the drawer, so it fits inside `dialogMinWidth` with 120dp to spare.
     */
    val dialogFormWidth = HubTokens.Timeline.drawerWidth.dp
    /**
     * Same formula as `planCardHeight`.
     */
    val dialogFormLabelWidth = (HubTokens.Timeline.workbenchCollapsed * 2 + HubTokens.SpaceSemantic.betweenGroups).dp

    // --- left drawer: plan-library action-button width. ---
    val planLibraryActionWidth = (HubTokens.Timeline.drawerWidth - HubTokens.SpaceSemantic.betweenSameGroup * 7 - HubTokens.SpaceSemantic.betweenSameGroup / 2).dp

    // --- left drawer: dense plan-library card. ---
    val densePlanCardHeight = (HubTokens.Timeline.workbenchCollapsed + HubTokens.SpaceSemantic.betweenGroups + HubTokens.SpaceSemantic.betweenSameGroup).dp

    // --- toggle and status-dot dimensions. ---
    val toggleTrackWidth = (HubTokens.Control.buttonHeight + HubTokens.SpaceSemantic.betweenSameGroup + HubTokens.Control.focusRingWidth).dp
    /**
     * The track is the segment height minus one focus-ring width.
     */
    val toggleTrackHeight = (HubTokens.Timeline.segmentHeight - HubTokens.Control.focusRingWidth).dp
    val toggleHitWidth = (HubTokens.Control.buttonHeight + HubTokens.SpaceSemantic.betweenGroups).dp
    val toggleHitHeight = HubTokens.Control.buttonHeight.dp
    val statusDot = HubTokens.SpaceSemantic.betweenSameGroup.dp

}

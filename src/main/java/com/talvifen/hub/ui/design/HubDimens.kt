package com.talvifen.hub.ui.design

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Compose-typed helpers over [HubTokens] for the layout call-sites, so widgets
 * don't repeat `HubTokens.space[3].dp` everywhere. The values themselves stay
 * in HubTokens.
 */
object HubDimens {
    /** space scale as Dp indexed by HubTokens space steps. */
    val space: List<Dp> = HubTokens.space.map { it.dp }

    /**
     * Each value is converted from HubTokens once, when HubDimens is first accessed, so changing a
     * token needs no edit here.
     */
    val insideControlX = HubTokens.SpaceSemantic.insideControlX.dp
    val insideControlY = HubTokens.SpaceSemantic.insideControlY.dp
    val betweenSameGroup = HubTokens.SpaceSemantic.betweenSameGroup.dp
    val betweenGroups = HubTokens.SpaceSemantic.betweenGroups.dp
    val betweenSections = HubTokens.SpaceSemantic.betweenSections.dp
    val windowContentMargin = HubTokens.SpaceSemantic.windowContentMargin.dp
    val formLabelGap = HubTokens.SpaceSemantic.formLabelGap.dp
    val formRowGap = HubTokens.SpaceSemantic.formRowGap.dp

    /**
     * Control sizes for buttons, inputs, table rows, the minimum hit area and the focus ring come
     * straight from HubTokens.Control.
     */
    val buttonHeight = HubTokens.Control.buttonHeight.dp
    val buttonHeightComfortable = HubTokens.Control.buttonHeightComfortable.dp
    val inputHeight = HubTokens.Control.inputHeight.dp
    val tableRowHeight = HubTokens.Control.tableRowHeight.dp
    val tableHeaderHeight = HubTokens.Control.tableHeaderHeight.dp
    val hitAreaMin = HubTokens.Control.hitAreaMin.dp
    val focusRingWidth = HubTokens.Control.focusRingWidth.dp

    /**
     * Corner radii come from HubTokens.Radius, which keeps control, card and pill shapes
     * consistent.
     */
    val controlRadius = HubTokens.Radius.control.dp
    val cardRadius = HubTokens.Radius.card.dp
    val pillRadius = HubTokens.Radius.pill.dp

    /** iconSize scale as Dp. */
    val iconSizes = HubTokens.Control.iconSize.map { it.dp }
}

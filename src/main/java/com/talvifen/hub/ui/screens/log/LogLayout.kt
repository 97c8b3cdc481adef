package com.talvifen.hub.ui.screens.log

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talvifen.hub.ui.design.HubTokens

/**
 * Page-local layout dimensions that no shared spacing token matches exactly.
 */
object LogLayout {
    /** Sub-token inter-pane gap. */
    val compactMargin = 8.dp
    /**
     * The same 8dp as compactMargin but a separate value, so the gap can change without moving the
     * margin.
     */
    val compactGap = 8.dp

    /** Recent-files rail width at the medium breakpoint. */
    val recentRailWidth = 200.dp

    /** Recent-files rail width at the large breakpoint. */
    val recentRailWidthLarge = 260.dp

    /** Recording dialog horizontal screen margin. */
    val dialogScreenMargin = 32.dp

    /** Recording dialog max width: three time columns plus one icon size. */
    val dialogMaxWidth = Dp((HubTokens.Log.timeColumnWidth * 3 + HubTokens.Control.iconSize[1]).toFloat())
}

/*
 * Holds the automation screen's layout sizes. Four are fixed integers, and the rest come from
 * HubTokens spacing, control, font and radius values, so they follow token changes.
 * automationCssTheme reads every property and writes it out through toString.
 */
package com.talvifen.hub.ui.screens.automation

import com.talvifen.hub.ui.design.HubTokens

/**
 * Layout sizes for the automation screen, also exported through [automationCssTheme].
 */
object AutomationMetrics {
    val headerHeight = HubTokens.space[7]
    const val categoryBarHeight = 40
    const val shelfHeight = 112
    const val telemetryHeight = 72
    const val drawerWidth = 460
    val verdictBadgeHeight = HubTokens.Control.buttonHeight
    val elapsedFontSize = HubTokens.Font.displaySize
    val shelfCardHeight = HubTokens.Control.buttonHeightComfortable
    val categoryAccentWidth = HubTokens.space[1]
    val radiusControl = HubTokens.Radius.control
    val radiusCard = HubTokens.Radius.card
    val controlHeight = HubTokens.Control.buttonHeight
    val focusRingWidth = HubTokens.Control.focusRingWidth
}

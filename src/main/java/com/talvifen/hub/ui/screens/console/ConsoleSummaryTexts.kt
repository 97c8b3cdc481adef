/*
 * Groups the power, current and range strings for a console summary.
 */
package com.talvifen.hub.ui.screens.console

internal data class ConsoleSummaryTexts(
    val power: String,
    val current: String,
    val range: String,
)

package com.talvifen.hub.ui.design

import androidx.compose.ui.text.font.FontFamily

/**
 * Android font families for the UI: the platform default sans, and monospace
 * for numeric/table cells.
 */
object HubFonts {
    /** Display/heading + body sans. */
    val display: FontFamily = FontFamily.Default
    /**
     * Digits are equal width in monospace, so numbers line up in table columns.
     */
    val mono: FontFamily = FontFamily.Monospace
}

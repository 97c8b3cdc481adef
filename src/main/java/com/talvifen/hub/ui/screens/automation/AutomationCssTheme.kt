/*
 * Turns the active colors and automation layout sizes into the text of one flat JSON object.
 * automationCssTheme builds an ordered list of key-value pairs. Most colors pass through hex to
 * become "#RRGGBB", while the overlay and drawer shadow pass through rgba so they keep their
 * transparency. Metric values are written with toString, strings are wrapped by quote, and the
 * pairs are joined in list order into the final object.
 */
package com.talvifen.hub.ui.screens.automation

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

import com.talvifen.hub.ui.design.HubColors
import com.talvifen.hub.ui.design.HubTokens

import java.util.Locale

/**
 * Masking with 0x00FFFFFF drops the alpha byte, and %06X zero-pads to six uppercase hex digits, so
 * ARGB 0x800000FF becomes "#0000FF".
 */
private fun hex(color: Color): String = String.format(Locale.US, "#%06X", color.toArgb() and 0x00FFFFFF)

private fun rgba(color: Color): String {
    val argb = color.toArgb()
    // The top byte is scaled to the range 0..1, so an alpha byte of 0x80 (128) gives 128 / 255 ≈
    // 0.502.
    val a = ((argb ushr 24) and 0xFF) / 255.0
    // Locale.US forces a dot as the decimal separator, because a comma would be read as an extra
    // component inside rgba(...).
    val alpha = String.format(Locale.US, "%.3f", a)
    // For example, ARGB 0x80102030 yields "rgba(16,32,48,0.502)".
    return "rgba(${(argb ushr 16) and 0xFF},${(argb ushr 8) and 0xFF},${argb and 0xFF},$alpha)"
}

/** Minimal JSON string escaping — enough for hex colors and simple font-family names. */
private fun quote(value: String): String = buildString {
    // Backslash, double quote, newline, carriage return and tab are escaped, and the whole result
    // is wrapped in double quotes.
    append('"')
    for (ch in value) {
        when (ch) {
            '\\' -> append("\\\\")
            '"' -> append("\\\"")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            else -> append(ch)
        }
    }
    append('"')
}

/**
 * Serializes the active app [HubColors] and [AutomationMetrics] into a single JSON object string.
 */
fun automationCssTheme(dark: Boolean, colors: HubColors): String {
    // Color and font values are quoted here, but metric values are inserted unquoted through
    // toString, so categoryBarHeight 40 appears as the bare text 40. The order of this list is the
    // key order of the output.
    val entries = listOf(
        "theme" to quote(if (dark) "dark" else "light"),
        "background" to quote(hex(colors.background)),
        "surface" to quote(hex(colors.surface)),
        "surfaceRaised" to quote(hex(colors.surfaceRaised)),
        "surfaceSunken" to quote(hex(colors.surfaceSunken)),
        "border" to quote(hex(colors.border)),
        "borderStrong" to quote(hex(colors.borderStrong)),
        "tableGridline" to quote(hex(colors.tableGridline)),
        "text" to quote(hex(colors.text)),
        "textSecondary" to quote(hex(colors.textSecondary)),
        "textDisabled" to quote(hex(colors.textDisabled)),
        "selection" to quote(hex(colors.selection)),
        "accent" to quote(hex(colors.accent)),
        "accentSoft" to quote(hex(colors.accentSoft)),
        "accentHover" to quote(hex(colors.accentHover)),
        "accentPressed" to quote(hex(colors.accentPressed)),
        "primary" to quote(hex(colors.primary)),
        "primaryHover" to quote(hex(colors.primaryHover)),
        "primaryPressed" to quote(hex(colors.primaryPressed)),
        "primaryText" to quote(hex(colors.primaryText)),
        "success" to quote(hex(colors.success)),
        "warning" to quote(hex(colors.warning)),
        "error" to quote(hex(colors.error)),
        "successText" to quote(hex(colors.successText)),
        "warningText" to quote(hex(colors.warningText)),
        "errorText" to quote(hex(colors.errorText)),
        "info" to quote(hex(colors.info)),
        "gridMinor" to quote(hex(colors.gridMinor)),
        "overlay" to quote(rgba(colors.overlay)),
        "blockSurface" to quote(hex(colors.blockSurface)),
        "blockBorder" to quote(hex(colors.blockBorder)),
        "blockSelected" to quote(hex(colors.blockSelected)),
        "drawerShadow" to quote(rgba(colors.drawerShadow)),
        // Per-category block colors.
        "cat_flow" to quote(hex(colors.categoryFlow)),
        "cat_action" to quote(hex(colors.categoryAction)),
        "cat_time" to quote(hex(colors.categoryTime)),
        "cat_acquire" to quote(hex(colors.categoryAcquire)),
        "cat_logic" to quote(hex(colors.categoryLogic)),
        "cat_verdict" to quote(hex(colors.categoryVerdict)),
        "headerHeight" to AutomationMetrics.headerHeight.toString(),
        "categoryBarHeight" to AutomationMetrics.categoryBarHeight.toString(),
        "shelfHeight" to AutomationMetrics.shelfHeight.toString(),
        "telemetryHeight" to AutomationMetrics.telemetryHeight.toString(),
        "drawerWidth" to AutomationMetrics.drawerWidth.toString(),
        "verdictBadgeHeight" to AutomationMetrics.verdictBadgeHeight.toString(),
        "elapsedFontSize" to AutomationMetrics.elapsedFontSize.toString(),
        "shelfCardHeight" to AutomationMetrics.shelfCardHeight.toString(),
        "categoryAccentWidth" to AutomationMetrics.categoryAccentWidth.toString(),
        "radiusControl" to AutomationMetrics.radiusControl.toString(),
        "radiusCard" to AutomationMetrics.radiusCard.toString(),
        "controlHeight" to AutomationMetrics.controlHeight.toString(),
        "focusRingWidth" to AutomationMetrics.focusRingWidth.toString(),
        "fontFamily" to quote(HubTokens.Font.family),
        "monoFamily" to quote("monospace"),
    )
    // Each key is quoted and its already-formatted value is appended as is, giving text like
    // {"theme":"dark","background":"#RRGGBB",...,"monoFamily":"monospace"}.
    return entries.joinToString(prefix = "{", postfix = "}", separator = ",") { (k, v) -> "${quote(k)}:$v" }
}

package com.talvifen.hub.ui.design

import androidx.compose.ui.graphics.Color

/**
 * Semantic palette. Components request a *role* ([surface], [text], [accent], …), never
 * a raw hex value, so the same Composable renders correctly on every theme.
 *
 * Besides the general UI roles it carries two measurement-domain groups:
 *  - [trace1]..[trace4] — multi-trace channels; use [traces] or [trace] to pick them in order.
 *  - [categoryFlow]..[categoryVerdict] — the flow block categories.
 */
data class HubColors(
    // Surfaces
    val background: Color,
    val surface: Color,
    val surfaceRaised: Color,
    val surfaceSunken: Color,

    // Borders
    val border: Color,
    val borderStrong: Color,
    val tableGridline: Color,

    // Text — normal, secondary and disabled.
    val text: Color,
    val textSecondary: Color,
    val textDisabled: Color,

    // Primary action
    val primary: Color,
    val primaryHover: Color,
    val primaryPressed: Color,
    val primaryText: Color,

    // Selection
    val selection: Color,

    // Status — each status has a color and a matching text color.
    val success: Color,
    val warning: Color,
    val error: Color,
    val successText: Color,
    val warningText: Color,
    val errorText: Color,

    // Info / live / running
    val info: Color,

    // Accent
    val accent: Color,
    val accentSoft: Color,
    val accentHover: Color,
    val accentPressed: Color,

    // Fixed 4-trace channels
    val trace1: Color,
    val trace2: Color,
    val trace3: Color,
    val trace4: Color,

    // Waveform canvas
    val waveSurface: Color,
    val gridMajor: Color,
    val gridMinor: Color,

    // Overlay / timeline presence colors
    val overlay: Color,
    val timelineOnFill: Color,
    val timelineOnBorder: Color,
    val timelineOffFill: Color,
    val timelineOffBorder: Color,

    // Flow block canvas
    val playhead: Color,
    val playheadMarker: Color,    // the round end of the playhead
    val blockSurface: Color,
    val blockBorder: Color,
    val blockSelected: Color,
    val drawerShadow: Color,      // the dim layer behind the config drawer

    // Block category colors
    val categoryFlow: Color,
    val categoryAction: Color,
    val categoryTime: Color,
    val categoryAcquire: Color,
    val categoryLogic: Color,
    val categoryVerdict: Color,
) {
    /** The four waveform traces in channel order — iterate `hubColors.traces` instead of picking trace1..4 by index. */
    val traces: List<Color> = listOf(trace1, trace2, trace3, trace4)

    /** Trace color by zero-based channel index; any index past 2 maps to [trace4]. */
    fun trace(index: Int): Color = when (index) {
        // Unlike traces[index], this never throws: negative indices and anything above 2 fall to
        // the else branch and get trace4, so a fifth channel (index 4) shares trace4's color and
        // so does an index of -1.
        0 -> trace1
        // Indices 0 to 3 must keep the same order as the traces list, so that trace(i) and
        // traces[i] give the same color for every channel that both cover.
        1 -> trace2
        2 -> trace3
        else -> trace4
    }
}

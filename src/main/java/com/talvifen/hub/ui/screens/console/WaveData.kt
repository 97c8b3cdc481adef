/*
 * Immutable waveform snapshot with time and value lists, latest second, and optional pp and avg.
 */
package com.talvifen.hub.ui.screens.console

import kotlin.math.abs

internal data class WaveData(
    val times: List<Double> = emptyList(),
    val values: List<Double> = emptyList(),
    val latestSec: Double = 0.0,
    val pp: Double? = null,
    val avg: Double? = null,
) {
    val isEmpty: Boolean get() = values.isEmpty()
    /**
     * Largest magnitude among values, so -3.0 and 2.0 give 3.0; 0.0 when empty.
     */
    val peakAbs: Double get() = values.maxOfOrNull { abs(it) } ?: 0.0
    companion object {
        const val WINDOW_SECONDS = 10.0
        val Empty = WaveData()
    }
}

/*
 * Holds the Compose-observed voltage and current waveforms, their stats and display scales for one
 * console channel, plus plain draw and stats timestamps that do not trigger recomposition.
 */
package com.talvifen.hub.ui.screens.console

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class ConsoleSignalEntry {
    var voltageWave by mutableStateOf(WaveData.Empty)
    var currentWave by mutableStateOf(WaveData.Empty)
    var voltageStats by mutableStateOf(WaveData.Empty)
    var currentStats by mutableStateOf(WaveData.Empty)
    var voltageScale by mutableStateOf(10.0)
    var currentScale by mutableStateOf(2.0)
    var lastDrawAt: Long = 0L
    var lastStatsAt: Long = 0L

    /**
     * Clears waves, stats and timestamps but keeps both scales as set.
     */
    fun reset() {
        voltageWave = WaveData.Empty
        currentWave = WaveData.Empty
        voltageStats = WaveData.Empty
        currentStats = WaveData.Empty
        lastDrawAt = 0L
        lastStatsAt = 0L
    }
}

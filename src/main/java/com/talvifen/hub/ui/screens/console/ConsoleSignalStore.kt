/*
 * Caches one ConsoleSignalEntry per device and channel pair, creating it on first request.
 */
package com.talvifen.hub.ui.screens.console

internal class ConsoleSignalStore {
    private val entries = HashMap<String, ConsoleSignalEntry>()

    fun entry(deviceId: String, channelId: String): ConsoleSignalEntry =
        entries.getOrPut("$deviceId/$channelId") { ConsoleSignalEntry() }
}

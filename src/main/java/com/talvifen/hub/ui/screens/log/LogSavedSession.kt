package com.talvifen.hub.ui.screens.log

/**
 * Completed-recording confirmation.
 */
data class LogSavedSession(
    val rows: Int,
    /** Resolved target path / URI. */
    val path: String,
)

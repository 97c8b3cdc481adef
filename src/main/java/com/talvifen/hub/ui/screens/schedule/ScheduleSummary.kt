/*
 * Per-state counts of schedule items, each defaulting to zero.
 */
package com.talvifen.hub.ui.screens.schedule

internal data class ScheduleSummary(
    val plan: Int = 0,
    val running: Int = 0,
    val paused: Int = 0,
    val done: Int = 0
)

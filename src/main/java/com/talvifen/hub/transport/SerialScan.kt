package com.talvifen.hub.transport

/**
 * Rescan timing for finding the module's serial port: scans quickly for an initial window,
 * then falls back to a slower steady interval.
 */
object SerialScan {

    /** Fast scanning during the initial window, for quick detection on a cold boot. */
    const val EARLY_PHASE_MS = 10_000L
    const val EARLY_INTERVAL_MS = 500L
    const val STEADY_INTERVAL_MS = 2_000L

    /**
     * For example, 9_999 ms elapsed gives 500 ms and 10_000 ms gives 2_000 ms. A negative elapsed
     * value also counts as the early phase.
     */
    fun rescanIntervalMs(elapsedMs: Long): Long =
        if (elapsedMs < EARLY_PHASE_MS) EARLY_INTERVAL_MS else STEADY_INTERVAL_MS
}

package com.talvifen.hub.core.scheduler

private const val kMaxRecords = 500
private const val kMissWindowMs = 60_000L
private const val kTickMs = 250L

private fun typeToString(t: TaskType): String = when (t) {
    TaskType.Once -> "once"; TaskType.Daily -> "daily"; TaskType.Weekly -> "weekly"; TaskType.Periodic -> "periodic"
}

/**
 * Any unrecognised text falls back to Once.
 */
private fun typeFromString(s: String): TaskType = when (s) {
    "daily" -> TaskType.Daily; "weekly" -> TaskType.Weekly; "periodic" -> TaskType.Periodic; else -> TaskType.Once
}

/**
 * Truncates toward zero with a 1 ms floor, so 0.0004 s or negative input gives 1.
 */
private fun phaseMillis(seconds: Double): Long = (seconds * 1000).toLong().coerceAtLeast(1)

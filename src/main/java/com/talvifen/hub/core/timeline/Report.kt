/*
 * Carries a reason, elapsed seconds and event text lines for one run.
 */
package com.talvifen.hub.core.timeline

data class Report(val reason: String, val elapsedSeconds: Double, val events: List<String>)

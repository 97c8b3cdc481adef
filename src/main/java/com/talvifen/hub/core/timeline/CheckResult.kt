/*
 * Holds a validity flag, its error messages and a segment count.
 */
package com.talvifen.hub.core.timeline

data class CheckResult(val valid: Boolean, val errors: List<String>, val segmentCount: Int)

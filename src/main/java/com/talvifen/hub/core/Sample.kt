package com.talvifen.hub.core

/**
 * Single sample in a ring buffer.
 */
data class Sample(
    var tick: Long = 0L,
    var timeSec: Double = 0.0,
    var voltage: Double = 0.0,
    var current: Double = 0.0
)

package com.talvifen.hub.core

/** Default MonotonicClock backed by System.nanoTime (immune to wall-clock jumps). */
class SystemMonotonicClock : MonotonicClock {
    /**
     * Captured once per instance, so elapsedSec() counts from construction rather than from any
     * absolute origin.
     */
    private val originNanos = System.nanoTime()
    override fun elapsedSec(): Double = (System.nanoTime() - originNanos) / 1e9
}

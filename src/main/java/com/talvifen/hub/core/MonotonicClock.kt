package com.talvifen.hub.core

/**
 * 单调秒钟抽象，供 [RealTimeClock] 使用。
 */
fun interface MonotonicClock { fun elapsedSec(): Double }

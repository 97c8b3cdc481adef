@file:JvmName("RealtimeClockKt")

package com.talvifen.hub.core

/**
 * 电量积分增量（mAh）：电流 currentA 在 dtSec 内视为常数。
 * dtSec≤0 或 dtSec>gapLimitSec 时返回 0。
 */
fun integrateEnergyStepMah(currentA: Double, dtSec: Double, gapLimitSec: Double): Double =
    if (dtSec <= 0 || dtSec > gapLimitSec) 0.0 else currentA * dtSec / 3600.0 * 1000.0

package com.talvifen.hub.core

/**
 * 最新测量读数（电压/电流/功率/电量）。
 */
data class Measurement(
    var voltage: Double = 0.0, var current: Double = 0.0,
    var power: Double = 0.0, var energy: Double = 0.0,
)

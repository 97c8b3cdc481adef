package com.talvifen.hub.ui.screens.timeline

import com.talvifen.hub.core.timeline.Plan

/** 预检选项。 */
data class PrecheckOptions(
    val strategy: LoopStrategy,
    val loopCount: Int,
    val duration: Double,
    val completion: Plan.CompletionPolicy,
    val failure: Plan.FailurePolicy,
    val followHardware: Boolean,
)

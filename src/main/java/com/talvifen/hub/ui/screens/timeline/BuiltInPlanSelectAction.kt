/*
 * Wraps a built-in plan card's selection as a no-argument callback. Each call records the card's
 * key and selects either every channel or only channel 0, as builtInAllChannels decides for the
 * plan, by delegating to select.
 */
package com.talvifen.hub.ui.screens.timeline

import androidx.compose.runtime.MutableState

// Selects a built-in plan card in the drawer.
class BuiltInPlanSelectAction : () -> Unit {
    val key: String
    val plan: BuiltInPlan
    val channels: List<String>
    val selectedKey: MutableState<String>
    val selectedChannels: MutableState<Set<Int>>

    constructor(
        key: String,
        plan: BuiltInPlan,
        channels: List<String>,
        selectedKey: MutableState<String>,
        selectedChannels: MutableState<Set<Int>>,
    ) {
        this.key = key
        this.plan = plan
        this.channels = channels
        this.selectedKey = selectedKey
        this.selectedChannels = selectedChannels
    }

    override fun invoke() {
        // builtInAllChannels is evaluated on every call, not once at construction, so the channel
        // choice always reflects the plan's current answer.
        select(this.channels, this.selectedKey, this.selectedChannels, this.key, builtInAllChannels(this.plan))
    }
}

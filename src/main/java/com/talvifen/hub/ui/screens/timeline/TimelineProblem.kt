package com.talvifen.hub.ui.screens.timeline

/**
 * A plan problem. [channelIndex] is null when the problem is not tied to a single channel.
 */
data class TimelineProblem(val message: String, val channelIndex: Int?)

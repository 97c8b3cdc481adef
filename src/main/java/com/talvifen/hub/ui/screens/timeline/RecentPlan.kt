package com.talvifen.hub.ui.screens.timeline

/** 最近方案。 */
data class RecentPlan(
    val planKey: String,
    val userPlan: Boolean,
    val channels: List<Int>,
)

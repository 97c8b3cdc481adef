package com.talvifen.hub.ui.screens.timeline

/** 预览事件。 */
data class PreviewEvent(
    val time: String,
    val offset: Double,
    val channel: String,
    val on: Boolean,
    val source: String,
)

package com.talvifen.hub.ui.screens.timeline

/** 预检循环策略。 */
enum class LoopStrategy { Single, Count, Duration, Infinite }

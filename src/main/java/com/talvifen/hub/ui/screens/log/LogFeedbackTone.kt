package com.talvifen.hub.ui.screens.log

/** Tone of a feedback entry. */
enum class LogFeedbackTone { Error, Info }

package com.talvifen.hub.ui.screens.log

/**
 * One transient feedback entry.
 *
 * [messageKey] / [detailKey] are translation keys; [extra]/[label] feed the optional
 * `%1`/`%2` substitution.
 */
data class LogFeedback(
    val tone: LogFeedbackTone,
    val messageKey: String,
    val detailKey: String,
    val extra: String? = null,
    val label: String? = null,
)

package com.talvifen.hub.ui.screens.log

/**
 * One transient feedback entry.
 *
 * [titleKey] / [bodyKey] are translation keys; [bodyArg1]/[bodyArg2] feed the optional
 * `%1`/`%2` substitution.
 */
data class LogFeedback(
    val tone: LogFeedbackTone,
    val titleKey: String,
    val bodyKey: String,
    val bodyArg1: String? = null,
    val bodyArg2: String? = null,
)

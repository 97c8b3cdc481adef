/*
 * Pairs a plan error category with its Chinese title and message.
 */
package com.talvifen.hub.ui.screens.schedule

data class PlanError(
    val kind: PlanErrorKind,
    val titleZh: String,
    val messageZh: String,
)

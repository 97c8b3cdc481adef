package com.talvifen.hub.ui.screens.log

import java.io.Writer

/** An open CSV writer plus the resolved folder display name. */
data class LogSafSession(
    val writer: Writer,
    /** URI string of the created document. */
    val label: String,
    val displayName: String,
)

package com.talvifen.hub.ui.shell

/**
 * Coarse window size envelope.
 */
enum class WindowEnvelope { EXPANDED, MEDIUM, COMPACT }

/*
 * Identifies one tracked operation by its kind and a numeric token.
 */
package com.talvifen.hub.ui.screens.device

internal data class WorkspaceProgress(val kind: ProgressKind, val token: Long)

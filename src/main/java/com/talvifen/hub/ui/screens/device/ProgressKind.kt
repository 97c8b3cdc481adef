/*
 * Kinds of long-running device operation a WorkspaceProgress can track.
 */
package com.talvifen.hub.ui.screens.device

internal enum class ProgressKind { FirmwareUpgrade, FactoryReset }

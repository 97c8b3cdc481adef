/*
 * Result of committing an edited device field: nothing changed, the accepted value, or a field
 * error.
 */
package com.talvifen.hub.ui.screens.device

import com.talvifen.hub.ui.DeviceFieldError

internal sealed interface FieldCommitOutcome {
    data object Unchanged : FieldCommitOutcome
    data class Applied(val value: String) : FieldCommitOutcome
    data class Rejected(val error: DeviceFieldError) : FieldCommitOutcome
}

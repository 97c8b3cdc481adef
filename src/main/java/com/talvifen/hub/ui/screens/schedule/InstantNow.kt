/*
 * Stateless function object returning the current system-clock instant on every call.
 */
package com.talvifen.hub.ui.screens.schedule

import java.time.Instant

private object InstantNow : () -> Instant {
    override fun invoke(): Instant = Instant.now()
}

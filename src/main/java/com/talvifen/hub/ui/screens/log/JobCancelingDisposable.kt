package com.talvifen.hub.ui.screens.log

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.Job

// Cancels the given job when the effect leaves the composition.
class JobCancelingDisposable(private val job: Job) : DisposableEffectResult {
    /**
     * Only requests cancellation without joining, so dispose returns before the job stops.
     */
    override fun dispose() {
        job.cancel()
    }
}

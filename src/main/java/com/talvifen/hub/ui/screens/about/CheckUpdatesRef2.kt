package com.talvifen.hub.ui.screens.about

/** Function reference that triggers [AboutState.checkUpdates] on its receiver. */
internal class CheckUpdatesRef2(private val receiver: AboutState) : () -> Unit {
    /**
     * Holds the receiver strongly, so the state lives as long as this reference.
     */
    override fun invoke() = receiver.checkUpdates()
}

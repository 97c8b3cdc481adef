/*
 * Scrolls a vertical ScrollState by a negated pixel delta; for example, deltaPx 30 calls
 * scrollBy(-30), moving the position 30 px toward the start.
 */
package com.talvifen.hub.ui.screens.timeline

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy

private class VerticalScrollBy(
    private val verticalScroll: ScrollState,
    private val deltaPx: Float
) {
    suspend fun scroll() {
        verticalScroll.scrollBy(-deltaPx)
    }
}

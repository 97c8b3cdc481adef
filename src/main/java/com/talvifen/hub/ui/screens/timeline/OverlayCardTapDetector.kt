package com.talvifen.hub.ui.screens.timeline

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

// A no-op tap detector: consumes taps on the overlay card.
private class OverlayCardTapDetector {

    suspend fun PointerInputScope.detect() {
        // The empty handler still claims the tap, so it never reaches handlers underneath.
        detectTapGestures(onTap = {})
    }
}

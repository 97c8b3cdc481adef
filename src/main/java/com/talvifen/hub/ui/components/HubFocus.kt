/*
 * Focus decoration helpers: hubFocusRing draws an accent border while the element is focused or
 * while its preview key matches LocalHubFocusRingPreview, and hubInitialFocus requests focus once,
 * on first layout, guarded by a caller-owned flag.
 */
package com.talvifen.hub.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors

/** Kľúč prvku, ktorého fokusový prstenec sa zobrazí aj bez fokusu. */
val LocalHubFocusRingPreview = staticCompositionLocalOf<String?> { null }

@Composable
fun Modifier.hubFocusRing(
    shape: Shape = RoundedCornerShape(HubTokens.Radius.control.dp),
    /** Ak sa zhoduje s [LocalHubFocusRingPreview], zobrazí prsten natrvalo. */
    preview: String? = null,
): Modifier {
    val hub = LocalHubColors.current
    val previewId = LocalHubFocusRingPreview.current
    val focused = remember { mutableStateOf(false) }
    // A null preview never forces the ring, even when the local key is also null.
    val show = focused.value || (preview != null && preview == previewId)
    return this
        .onFocusChanged { focused.value = it.isFocused }
        .then(
            if (show) Modifier.border(HubTokens.Control.focusRingWidth.dp, hub.accent, shape)
            else Modifier
        )
}

/**
 * Initial-focus latch: vráti Modifier, ktorý pri prvom umiestnení (onGloballyPositioned)
 * raz zaostrí daný [focusRequester]; príznak v [requested] zabráni opakovaniu.
 */
@Composable
fun Modifier.hubInitialFocus(focusRequester: FocusRequester, requested: BooleanArray): Modifier =
    this
        .focusRequester(focusRequester)
        .focusable()
        .onGloballyPositioned {
            // The flag lives in the caller's array, so it outlasts recomposition only if the
            // caller keeps the same array; it is set before the request, so a failed request is
            // not retried.
            if (!requested[0]) {
                requested[0] = true
                // runCatching discards any exception from requestFocus, leaving the element
                // unfocused.
                runCatching { focusRequester.requestFocus() }
            }
        }

/*
 * Keeps two bottom-sheet drag-handle composables as single shared instances: a dense one and the
 * Material 3 default handle.
 */
package com.talvifen.hub.ui.shell

import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable

@OptIn(ExperimentalMaterial3Api::class)
internal object ComposableSingletonsHubAdaptive {
    internal val denseDragHandle: @Composable () -> Unit = {
        DenseDragHandle()
    }

    internal val standardDragHandle: @Composable () -> Unit = {
        BottomSheetDefaults.DragHandle()
    }
}

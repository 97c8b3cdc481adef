package com.talvifen.hub.ui.gallery

import androidx.compose.runtime.Composable
import com.talvifen.hub.ui.components.HubButton

/**
 * Non-capturing composable demo lambda (a HubButton) hoisted into a singleton
 * so it is created once.
 */
internal object ComposableSingletonsComponentGalleryKt {
  /**
   * Stored as an object property, so every recomposition reuses this one lambda instance.
   */
  val lambda_1: @Composable (() -> Unit) = {
    HubButton("\u8c03\u6574\u91c7\u96c6\u8bbe\u7f6e", { })
  }
}

/*
 * Pairs a focus requester with a one-element array flag that callers can mutate.
 */
package com.talvifen.hub.ui.screens.timeline

import androidx.compose.ui.focus.FocusRequester

/**
 * 对话框焦点状态：焦点请求器与是否已请求的标记。
 */
class DialogFocus {
    val requester: FocusRequester = FocusRequester()
    val requested: BooleanArray = booleanArrayOf(false)
}

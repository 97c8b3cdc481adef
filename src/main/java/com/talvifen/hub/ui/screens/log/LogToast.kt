/*
 * Holds a toast's message key, an optional argument and an id, so repeated messages still compare
 * unequal.
 */
package com.talvifen.hub.ui.screens.log

data class LogToast(
    val messageKey: String,
    val arg1: String? = null,
    val id: Long,
)

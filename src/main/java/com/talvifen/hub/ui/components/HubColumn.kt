/*
 * Table column description: a header title and a relative width weight.
 */
package com.talvifen.hub.ui.components

data class HubColumn(
    val title: String,
    val weight: Float = 1f,
)

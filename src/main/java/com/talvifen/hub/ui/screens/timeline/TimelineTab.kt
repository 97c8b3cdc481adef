/*
 * Lists the timeline tabs; TimelineUiStateSaver saves and restores their names.
 */
package com.talvifen.hub.ui.screens.timeline

enum class TimelineTab { Details, Preview, Problems }

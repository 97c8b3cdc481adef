package com.talvifen.hub.ui.screens.timeline

/**
 * Details is the fallback when a saved activeTab name no longer matches.
 */
internal enum class TimelineTab { Details, Preview, Problems }

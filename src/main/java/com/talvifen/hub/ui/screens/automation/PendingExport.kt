package com.talvifen.hub.ui.screens.automation

/** A pending export of [json], with the callback that receives its result. */
internal data class PendingExport(val json: String, val onResult: (String) -> Unit)

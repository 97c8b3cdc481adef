package com.talvifen.hub.ui.screens.log

/**
 * SAF abstraction for creating CSV files under a selected folder. Production
 * uses [AndroidSafFactory] (DocumentFile + tree URI).
 */
fun interface LogSafFactory {
    /** Create a `.csv` under the tree, suffixing the name on collisions. Returns null on failure. */
    fun open(treeUri: String, fileName: String): LogSafSession?

    /** UX-only label for the selected folder. Does not prove writeability. */
    fun displayName(treeUri: String): String = treeUri
}

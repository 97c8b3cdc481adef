/*
 * Holds the log page's translation keys as compile-time string constants. Each key is looked up
 * through logTextFor or logText in the DesktopStrings maps. For English, a key missing from the
 * English map falls back to Chinese, and a key missing from both maps gives an empty string.
 * LogDialogError takes two of these keys as its message keys. Renaming a constant does not change
 * any lookup, but a changed value must match an entry in the DesktopStrings maps or the text shows
 * up empty.
 */
package com.talvifen.hub.ui.screens.log

/** Translation keys used by the log page. */
object LogKeys {
    const val title = "LogPage.kc565302f"
    const val subtitle = "LogPage.kdffc6a50"
    const val startRecording = "LogPage.k9fa99005"
    const val stopRecording = "LogPage.kc3d71e56"
    const val selectSaveFolder = "LogPage.k56c6e7d1"
    const val willWriteFormat = "LogPage.k5bebbb60"
    const val recentFiles = "LogPage.k640799c0"
    const val openFolder = "LogPage.k031c1055"
    const val openFile = "LogPage.k38820b3d"
    const val recentEmpty = "LogPage.k6d5073bf"
    const val emptyTitle = "LogPage.k6da7ff67"
    const val emptyDescription = "LogPage.k58e3c9d3"

    // recording dialog
    const val settings = "LogPage.kc67aa9f0"
    const val settingsIntro = "LogPage.k98d9828a"
    const val sampleInterval = "LogPage.k01f122f4"
    const val intervalFormat = "LogPage.k3120af91"
    const val saveFolderLabel = "LogPage.k64414db6"
    const val selectFolder = "LogPage.kf60a82ea"
    /**
     * This key has the same value as footerSavedFormat, so both show the same translated text, and
     * editing that entry changes both places.
     */
    const val savedFormat = "LogPage.k9af83de4"
    const val cancel = "LogPage.k4d0b4688"
    const val saveSettings = "LogPage.kbb79ec7c"

    // dialog validation errors
    const val errBadInterval = "LogPage.kb1df6c23"
    /**
     * LogDialogError.EmptyFolder uses this key. It is a different key from errStartEmptyFolder, so
     * the dialog and the start path can word the empty-folder case differently.
     */
    const val errSaveEmptyFolder = "LogPage.kfae7137a"
    const val errCreateTitle = "LogPage.ka019a483"

    // recording / idle footers
    const val previewFormat = "LogPage.k35d3ed38"
    const val footerRecordingFormat = "LogPage.ka5db419d"
    const val writtenFormat = "LogPage.k549304d6"
    /**
     * This key has the same value as savedFormat, so both places resolve to the same text.
     */
    const val footerSavedFormat = "LogPage.k9af83de4"
    const val footerIdleFormat = "LogPage.k95bf3c38"

    // feedback cards
    const val channelUpdatedTitle = "LogPage.kb1ebdc56"
    const val channelUpdatedBody = "LogPage.k5919f749"
    const val switchedTitle = "LogPage.k0104150e"
    const val switchedBody = "LogPage.k765984f9"
    const val disconnectedTitle = "LogPage.k7c7b1c84"
    const val disconnectedBody = "LogPage.k4b57816f"

    // assembled errors
    const val errStartTitle = "LogPage.k1470aa3b"
    const val errNoDevice = "LogPage.k2c06a60a"
    /**
     * This empty-folder message is separate from the dialog's errSaveEmptyFolder.
     */
    const val errStartEmptyFolder = "LogPage.k8503d5b6"
    const val targetFolderFormat = "LogPage.k53404b30"
    const val errUnwritableFormat = "LogPage.k3eaa8de8"
    const val data = "LogPage.k54b8a90b"

    // ── file-open error dialog keys ──────────────────────────────────────────
    const val cannotOpenFolder = "LogPage.k845c8f57"
    const val cannotOpenFile   = "LogPage.k4294f8ac"
    const val folderMissingFormat = "LogPage.k809f8c7e"
    const val fileNotFound     = "LogPage.k246eebf7"
    const val adjustSettings   = "LogPage.k5ec117c2"

    // ── interval range hint ──────────────────────────────────────────────────
    const val intervalRangeHint = "LogPage.k9785a03d"

    // ── table column headers ─────────────────────────────────────────────────
    const val time = "LogPage.k89b4aa63"

    // ── channel data format ──────────────────────────────────────────────────
    const val channelDataFormat = "LogPage.k935ed173"

    // ── idle state ───────────────────────────────────────────────────────────
    const val idle = "LogPage.k8dead12d"

    // ── others ───────────────────────────────────────────────────────────────
    const val on = "LogPage.kb4217093"
    const val off = "LogPage.ka3332f1c"
    const val recording = "LogPage.kafefab63"
    const val recordingFolderHint = "LogPage.kf2a60e04"
    const val noFolderSelected = "LogPage.kbf0fe273"
    const val noFolderPlaceholder = "LogPage.kdc0a5772"
    /**
     * Because these are const vals, call sites compile the string values into their own code. Code
     * that uses them must therefore be rebuilt when a value changes.
     */
    const val recordingIntervalHint = "LogPage.k46567e1e"
}

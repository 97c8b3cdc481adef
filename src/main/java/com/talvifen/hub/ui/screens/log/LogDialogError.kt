package com.talvifen.hub.ui.screens.log

/** Validation errors of the recording dialog. */
enum class LogDialogError(val messageKey: String) {
    /**
     * Holds a LogKeys translation key, not display text.
     */
    BadInterval(LogKeys.errBadInterval),
    EmptyFolder(LogKeys.errSaveEmptyFolder),
}

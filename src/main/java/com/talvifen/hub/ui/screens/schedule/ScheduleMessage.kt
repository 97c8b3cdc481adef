package com.talvifen.hub.ui.screens.schedule

import com.talvifen.hub.ui.AppLanguage
import com.talvifen.hub.ui.design.desktopTextFor

/** Notices of the schedule state for the screen (shown as a snackbar). */
sealed class ScheduleMessage {
    abstract fun text(lang: AppLanguage): String

    /** Saving the schedule file at [path] failed. */
    data class PersistenceFailed(val path: String) : ScheduleMessage() {
        override fun text(lang: AppLanguage): String = desktopTextFor("调度数据保存失败：", lang) + path
    }
}

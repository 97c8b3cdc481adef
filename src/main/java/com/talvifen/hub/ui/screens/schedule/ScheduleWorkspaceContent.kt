/*
 * Lays out the schedule workspace as one column inside the padding it receives, choosing between a
 * side rail and a bottom panel for execution records. Reading the state holders during composition
 * subscribes the layout to them, so a change to the tasks, the missed count, the records or the
 * records-open flag recomposes it. Its own writes go only to recordsOpen and clearRecordsConfirm,
 * and to dialogTarget through openNewDialog. Pausing, resuming and acknowledging missed runs are
 * passed on to ScheduleWorkspaceState. The header variant and the records placement both follow
 * from wideShort together with recordsOpen.
 */
package com.talvifen.hub.ui.screens.schedule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.core.TagDatabase
import com.talvifen.hub.core.scheduler.ExecutionRecord
import com.talvifen.hub.core.scheduler.ScheduledTask
import com.talvifen.hub.ui.AppLanguage
import com.talvifen.hub.ui.design.desktopTextFor

/**
 * Content of the schedule workspace: header band, missed-run banner, the detail area and the
 * execution records panel (beside the detail area on wide/short layouts, below it otherwise).
 */
internal class ScheduleWorkspaceContent(
    private val edge: Dp,
    private val groupGap: Dp,
    private val wideShort: Boolean,
    private val lang: AppLanguage,
    private val state: ScheduleWorkspaceState,
    private val recordsOpen: MutableState<Boolean>,
    private val dialogTarget: MutableState<String?>,
    private val devices: DeviceManager,
    private val tags: TagDatabase,
    private val clearRecordsConfirm: MutableState<Boolean>,
    private val tasks: State<List<ScheduledTask>>,
    private val missed: State<Int>,
    private val detailScaffold: @Composable () -> Unit,
    private val records: State<List<ExecutionRecord>>
) : @Composable (PaddingValues) -> Unit {

    /**
     * These helpers read or write a state holder's value. Calling the readers from invoke during
     * composition is what ties recomposition to those holders.
     */
    companion object {
        private fun taskList(tasks: State<List<ScheduledTask>>): List<ScheduledTask> {
            return tasks.value
        }

        private fun missedCount(missed: State<Int>): Int {
            return missed.value
        }

        private fun recordList(records: State<List<ExecutionRecord>>): List<ExecutionRecord> {
            return records.value
        }

        private fun isRecordsOpen(recordsOpen: MutableState<Boolean>): Boolean {
            return recordsOpen.value
        }

        /**
         * Both the header toggle and the panel's close action use this. The write recomposes every
         * reader of recordsOpen, which moves or removes the records panel.
         */
        private fun setRecordsOpen(recordsOpen: MutableState<Boolean>, value: Boolean) {
            recordsOpen.value = value
        }

        /**
         * This only raises the confirmation flag, so no records are cleared at this point.
         */
        private fun setClearRecordsConfirm(clearRecordsConfirm: MutableState<Boolean>, value: Boolean) {
            clearRecordsConfirm.value = value
        }

        /**
         * The title band and the header's create button both open the new-plan dialog through
         * dialogTarget.
         */
        private fun onTitleDialog(dialogTarget: MutableState<String?>): () -> Unit {
            return { openNewDialog(dialogTarget) }
        }

        /**
         * This returns a bound reference to state, and each call makes a new one. That is why
         * invoke wraps it in remember(state): the callback then stays the same object across
         * recompositions while state is unchanged.
         */
        private fun onResumeAll(state: ScheduleWorkspaceState): () -> Unit {
            return state::resumeAll
        }

        private fun onPauseAll(state: ScheduleWorkspaceState): () -> Unit {
            return state::pauseAll
        }

        /**
         * The wide/short header's create button uses this. It has the same effect as
         * onTitleDialog.
         */
        private fun onEditTarget(dialogTarget: MutableState<String?>): () -> Unit {
            return { openNewDialog(dialogTarget) }
        }

        /**
         * The missed-runs banner's button acknowledges them.
         */
        private fun onMissedRetry(state: ScheduleWorkspaceState): () -> Unit {
            return state::clearMissed
        }
    }

    /**
     * The padding is applied in two steps, innerPadding first and then edge, so they add up. For
     * example, a top inset of 16dp with an edge of 12dp places the content 28dp from the top.
     */
    @Composable
    override fun invoke(innerPadding: PaddingValues) {
        // groupGap separates the header, the optional banner, the detail box and the bottom
        // records panel.
        Column(
            Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(edge),
            verticalArrangement = Arrangement.spacedBy(groupGap)
        ) {
            // On wide/short layouts, one header holds both the title and the resume and pause
            // actions. It hides the counts while the records panel is open.
            if (wideShort) {
                ScheduleWideShortHeader(
                    title = desktopTextFor("执行计划", lang),
                    tasks = taskList(tasks),
                    lang = lang,
                    recordsOpen = isRecordsOpen(recordsOpen),
                    showCounts = !isRecordsOpen(recordsOpen),
                    onPauseAll = remember(state) { onPauseAll(state) },
                    onResumeAll = remember(state) { onResumeAll(state) },
                    onToggleRecords = remember(recordsOpen) {
                        {
                            // The lambda reads the holder when it is clicked rather than using a
                            // value captured at composition. Rapid toggles therefore flip the
                            // current value.
                            setRecordsOpen(recordsOpen, !(isRecordsOpen(recordsOpen)))
                        }
                    },
                    onCreate = remember(dialogTarget) { onEditTarget(dialogTarget) }
                )
            } else {
                // Both the title text, which is looked up through desktopTextFor, and the create
                // action come from this composable.
                TitleBand(lang, remember(dialogTarget) { onTitleDialog(dialogTarget) })
                ScheduleSummaryBand(
                    tasks = taskList(tasks),
                    lang = lang,
                    recordsOpen = isRecordsOpen(recordsOpen),
                    onPauseAll = remember(state) { onPauseAll(state) },
                    onResumeAll = remember(state) { onResumeAll(state) },
                    onToggleRecords = remember(recordsOpen) {
                        {
                            setRecordsOpen(recordsOpen, !(isRecordsOpen(recordsOpen)))
                        }
                    }
                )
            }
            // The banner appears only for a count above zero. A count of zero or less hides it,
            // and both reads see the same value within one composition.
            if (missedCount(missed) > 0) {
                MissedBanner(missedCount(missed), lang, remember(state) { onMissedRetry(state) })
            }
            // weight(1f) gives this box whatever height remains after the header, the banner and
            // the bottom panel. On narrow layouts it shrinks while records are shown below it.
            Box(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
            ) {
                // The side rail needs both conditions. A wide/short layout with records closed
                // takes the else branch and shows only the detail.
                if (wideShort && isRecordsOpen(recordsOpen)) {
                    Row(
                        modifier = Modifier.fillMaxSize(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The detail gets the width left after the fixed 320dp rail and the 8dp
                        // gap. For example, a 1000dp-wide box leaves 672dp for the detail.
                        Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
                            detailScaffold()
                        }
                        // The rail form uses a fixed width instead of the full width, as set by
                        // the three arguments below.
                        ScheduleRecordsPanel(
                            records = recordList(records),
                            lang = lang,
                            devices = devices,
                            tags = tags,
                            onClear = remember(clearRecordsConfirm) {
                                { setClearRecordsConfirm(clearRecordsConfirm, true) }
                            },
                            onClose = remember(recordsOpen) { { setRecordsOpen(recordsOpen, false) } },
                            fillWidth = false,
                            rail = true,
                            modifier = Modifier
                                .width(320.dp)
                                .fillMaxHeight()
                        )
                    }
                } else {
                    // detailScaffold is called in exactly one branch, so it is composed once per
                    // pass.
                    detailScaffold()
                }
            }
            // The condition here and the side-rail condition above cannot both hold. At most one
            // records panel is ever shown, and this one sits below the detail box at its default
            // width.
            if (isRecordsOpen(recordsOpen) && !wideShort) {
                ScheduleRecordsPanel(
                    records = recordList(records),
                    lang = lang,
                    devices = devices,
                    tags = tags,
                    onClear = remember(clearRecordsConfirm) {
                        {
                            setClearRecordsConfirm(clearRecordsConfirm, true)
                        }
                    },
                    onClose = remember(recordsOpen) { { setRecordsOpen(recordsOpen, false) } }
                )
            }
        }
    }
}

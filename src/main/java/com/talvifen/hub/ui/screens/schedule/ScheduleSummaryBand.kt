/*
 * Draws the schedule screen's summary strip in two forms: a band with colored task counts, a batch
 * pause/resume button and a records toggle, and a wider header that adds a title and a create
 * button. Both public composables pass the task list through ScheduleFormatting.summary and read
 * its running and paused counts to pick the batch label, the callback the batch button fires, and
 * whether that button is enabled. SummaryCount draws one colored count, and SummaryActionButton
 * draws the outlined buttons both layouts share. Button height comes from the font scale and, in
 * the band, also from the window envelope.
 */
package com.talvifen.hub.ui.screens.schedule

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvifen.hub.core.scheduler.ScheduledTask
import com.talvifen.hub.ui.AppLanguage
import com.talvifen.hub.ui.components.HubButton
import com.talvifen.hub.ui.components.HubButtonVariant
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors
import com.talvifen.hub.ui.design.desktopTextFor
import com.talvifen.hub.ui.shell.LocalWindowEnvelope
import com.talvifen.hub.ui.shell.WindowEnvelope

/**
 * Picks its layout from the window envelope. The compact layout stacks two wrapping FlowRows
 * inside a surface that can grow taller. Any other envelope gets one fixed-height Row with the
 * buttons pushed to the trailing edge.
 */
@Composable
fun ScheduleSummaryBand(
    tasks: List<ScheduledTask>,
    lang: AppLanguage,
    recordsOpen: Boolean,
    onPauseAll: () -> Unit,
    onResumeAll: () -> Unit,
    onToggleRecords: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val hub = LocalHubColors.current
    val summary = ScheduleFormatting.summary(tasks)
    val compact = LocalWindowEnvelope.current == WindowEnvelope.COMPACT
    // Resume is offered only when nothing runs and at least one task is paused. For example,
    // running 0 and paused 2 gives resume, while running 1 and paused 3 gives pause. Running 0 and
    // paused 0 gives the pause label, and hasActiveTasks then disables the button.
    val batch = if (summary.running == 0 && summary.paused > 0) {
        desktopTextFor("恢复全部", lang)
    } else {
        desktopTextFor("暂停全部", lang)
    }
    // This is false when both running and paused are zero, such as a list holding only planned and
    // done tasks, and that disables the batch button.
    val hasActiveTasks = summary.running > 0 || summary.paused > 0
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    // Enlarged fonts need taller action buttons so the label line still fits.
    val compactActionHeight = if (configuration.fontScale > 1f) {
        // Takes the line height of size step 2 in sp, converts it to dp through the current
        // density so the font scale is applied, and adds 16dp. For instance, if the product were
        // 21sp at font scale 1.3, toDp gives 27.3dp, and adding 16 gives 43.3dp.
        with(density) { (HubTokens.Font.sizeScale[2] * HubTokens.Font.lineHeightRatio).sp.toDp() } + 16.dp
    } else {
        40.dp
    }
    // The wide layout uses the token button height whatever the font scale. Only the compact
    // layout uses the computed height.
    val actionHeight = if (compact) compactActionHeight else HubTokens.Control.buttonHeight.dp
    // Both branches share this one lambda, so the counts always appear in the order plan, running,
    // paused, done.
    val countsContent: @Composable () -> Unit = {
        SummaryCount(summary.plan, "计划 %1", hub.textSecondary, lang)
        SummaryCount(summary.running, "运行 %1", hub.successText, lang)
        SummaryCount(summary.paused, "暂停 %1", hub.warningText, lang)
        SummaryCount(summary.done, "完成 %1", hub.textDisabled, lang)
    }
    // These two lambdas are called only in the wide Row. The compact branch calls
    // SummaryActionButton directly with the same arguments, so any change to a button has to be
    // made in both places.
    val batchButton: @Composable () -> Unit = {
        SummaryActionButton(
            text = batch,
            selected = false,
            enabled = hasActiveTasks,
            height = actionHeight,
            tag = "summary-batch",
            onClick = { if (summary.running == 0 && summary.paused > 0) onResumeAll() else onPauseAll() },
        )
    }
    val recordsButton: @Composable () -> Unit = {
        SummaryActionButton(
            text = desktopTextFor("运行流水", lang),
            selected = recordsOpen,
            enabled = true,
            height = actionHeight,
            tag = "summary-records",
            onClick = onToggleRecords,
        )
    }
    if (compact) {
        // A minimum height, not a fixed one, lets the surface grow when either FlowRow wraps onto
        // more lines.
        Surface(
            modifier = modifier
                .fillMaxWidth()
                .heightIn(min = HubTokens.Schedule.summaryHeight.dp),
            shape = RoundedCornerShape(HubTokens.Radius.card.dp),
            color = hub.surface,
            border = BorderStroke(1.dp, hub.border),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                FlowRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("summary-counts"),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    countsContent()
                }
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    SummaryActionButton(
                        text = batch,
                        selected = false,
                        enabled = hasActiveTasks,
                        height = actionHeight,
                        tag = "summary-batch",
                        onClick = { if (summary.running == 0 && summary.paused > 0) onResumeAll() else onPauseAll() },
                    )
                    SummaryActionButton(
                        text = desktopTextFor("运行流水", lang),
                        selected = recordsOpen,
                        enabled = true,
                        height = actionHeight,
                        tag = "summary-records",
                        onClick = onToggleRecords,
                    )
                }
            }
        }
    } else {
        // The height is fixed here, so the single row has to fit within summaryHeight.
        Surface(
            modifier = modifier
                .fillMaxWidth()
                .height(HubTokens.Schedule.summaryHeight.dp),
            shape = RoundedCornerShape(HubTokens.Radius.card.dp),
            color = hub.surface,
            border = BorderStroke(1.dp, hub.border),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                countsContent()
                // The weighted spacer takes all leftover width and pushes both buttons to the end.
                // Because spacedBy(16.dp) also counts spacers as children, the gap between the two
                // buttons is 16 + 8 + 16 = 40dp.
                Spacer(Modifier.weight(1f))
                batchButton()
                Spacer(Modifier.width(8.dp))
                recordsButton()
            }
        }
    }
}

/**
 * Puts the title, optional counts, both action buttons and a primary create button into one
 * wrapping FlowRow. It ignores the window envelope, so its height depends only on the font scale.
 * The batch logic matches ScheduleSummaryBand.
 */
@Composable
fun ScheduleWideShortHeader(
    title: String,
    tasks: List<ScheduledTask>,
    lang: AppLanguage,
    recordsOpen: Boolean,
    showCounts: Boolean = true,
    onPauseAll: () -> Unit,
    onResumeAll: () -> Unit,
    onToggleRecords: () -> Unit,
    onCreate: () -> Unit,
) {
    val colors = LocalHubColors.current
    val summary = ScheduleFormatting.summary(tasks)
    val batch = if (summary.running == 0 && summary.paused > 0) desktopTextFor("恢复全部", lang) else desktopTextFor("暂停全部", lang)
    val hasActiveTasks = summary.running > 0 || summary.paused > 0
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    // Uses the same formula as the band's compact height, so both layouts size their buttons the
    // same way at a given font scale.
    val actionHeight = if (configuration.fontScale > 1f) {
        with(density) { (HubTokens.Font.sizeScale[2] * HubTokens.Font.lineHeightRatio).sp.toDp() } + 16.dp
    } else {
        40.dp
    }
    Surface(
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        shape = RoundedCornerShape(HubTokens.Radius.card.dp),
        color = colors.surface,
        border = BorderStroke(1.dp, colors.border),
    ) {
        FlowRow(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Each text item sits in a Box of actionHeight, which centers it vertically against
            // the buttons that share its FlowRow line.
            Box(modifier = Modifier.height(actionHeight), contentAlignment = Alignment.Center) {
                Text(title, modifier = Modifier.testTag("schedule-title"), color = colors.text, maxLines = 1, style = scheduleTextStyle(3, FontWeight.SemiBold))
            }
            // With showCounts false, the four counts are left out and only the title and the
            // controls remain.
            if (showCounts) {
                Box(modifier = Modifier.height(actionHeight), contentAlignment = Alignment.Center) { SummaryCount(summary.plan, "计划 %1", colors.textSecondary, lang) }
                Box(modifier = Modifier.height(actionHeight), contentAlignment = Alignment.Center) { SummaryCount(summary.running, "运行 %1", colors.successText, lang) }
                Box(modifier = Modifier.height(actionHeight), contentAlignment = Alignment.Center) { SummaryCount(summary.paused, "暂停 %1", colors.warningText, lang) }
                Box(modifier = Modifier.height(actionHeight), contentAlignment = Alignment.Center) { SummaryCount(summary.done, "完成 %1", colors.textDisabled, lang) }
            }
            // Together with the 8dp spacing on each side, this gives a 20dp gap before the batch
            // button when both sit on the same line.
            Spacer(Modifier.width(4.dp))
            // Both action buttons here use 8dp horizontal padding instead of the default 12dp.
            SummaryActionButton(
                text = batch,
                selected = false,
                enabled = hasActiveTasks,
                height = actionHeight,
                horizontalPadding = 8.dp,
                tag = "summary-batch",
                onClick = { if (summary.running == 0 && summary.paused > 0) onResumeAll() else onPauseAll() },
            )
            SummaryActionButton(
                text = desktopTextFor("运行流水", lang),
                selected = recordsOpen,
                enabled = true,
                height = actionHeight,
                horizontalPadding = 8.dp,
                tag = "summary-records",
                onClick = onToggleRecords,
            )
            // The create button takes the same actionHeight, so every control on a wrapped line
            // has the same height. It also gets the same focus ring and a test tag, as the summary
            // buttons do.
            HubButton(
                desktopTextFor("新建计划", lang),
                onCreate,
                Modifier.scheduleFocusRing().testTag("new-plan"),
                HubButtonVariant.Primary,
                height = actionHeight,
                contentPadding = PaddingValues(horizontal = 12.dp),
            )
        }
    }
}

/**
 * Looks up the label text for the language first, then replaces the literal "%1" with the count.
 * For example, a count of 3 puts "3" where the marker was. Translated text must keep "%1", or the
 * number does not appear. The dot and the text use the same color.
 */
@Composable
private fun SummaryCount(count: Int, label: String, color: Color, language: AppLanguage) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.size(8.dp).background(color, CircleShape))
        Spacer(Modifier.width(6.dp))
        Text(desktopTextFor(label, language).replace("%1", count.toString()), color = color, style = scheduleTextStyle(1, FontWeight.Medium))
    }
}

/**
 * Wraps a Surface that takes a click. Its modifier applies the given height, the focus ring, the
 * test tag and a Button role. When selected, it fills with accentSoft and draws an accent border.
 * Otherwise it has a transparent fill and the normal border.
 */
@Composable
internal fun SummaryActionButton(
    text: String,
    selected: Boolean,
    enabled: Boolean,
    height: Dp,
    horizontalPadding: Dp = 12.dp,
    tag: String,
    onClick: () -> Unit,
) {
    val colors = LocalHubColors.current
    val modifier = Modifier
        .height(height)
        .scheduleFocusRing()
        .testTag(tag)
        .semantics { role = Role.Button }
    // The fill and border depend only on selected, so a selected but disabled button still shows
    // the accent border.
    val background = if (selected) colors.accentSoft else Color.Transparent
    val border = if (selected) colors.accent else colors.border
    Surface(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(HubTokens.Radius.control.dp),
        color = background,
        border = BorderStroke(1.dp, border),
    ) {
        Box(modifier = Modifier.padding(horizontal = horizontalPadding), contentAlignment = Alignment.Center) {
            Text(
                text,
                color = when {
                    // Disabled is checked before selected. A button that is both selected and
                    // disabled therefore gets textDisabled, not the accent color.
                    !enabled -> colors.textDisabled
                    selected -> colors.accent
                    else -> colors.text
                },
                style = scheduleTextStyle(1, FontWeight.Medium),
            )
        }
    }
}

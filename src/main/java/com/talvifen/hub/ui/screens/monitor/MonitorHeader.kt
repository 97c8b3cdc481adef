/*
 * Lays out the monitor page header in one of two arrangements chosen by the caller's flags, and
 * feeds the shared MonitorUiState into three range dropdowns. MonitorHeader builds the status
 * string and title once, then either stacks the title and status above a wrapping row of dropdowns
 * or puts everything in a single fixed-height row. RangeDropdowns turns each step table into
 * index-keyed options and sends each selection back through the matching select method on the same
 * state instance.
 */
package com.talvifen.hub.ui.screens.monitor

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvifen.hub.ui.components.HubDropdown
import com.talvifen.hub.ui.design.HubDimens
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors

/**
 * The monitor page header: the page title, the three range dropdowns and a
 * status line.
 *
 * When [stacked] is set, the title and status share the first line and the
 * dropdowns wrap onto a second line below. Otherwise everything sits in one
 * row: with [fitsWidth] a weighted spacer pushes the controls to the end,
 * without it the controls scroll horizontally.
 */
@Composable
internal fun MonitorHeader(
    state: MonitorUiState,
    fitsWidth: Boolean,
    isLive: Boolean,
    count: Int,
    stacked: Boolean,
) {
    val hub = LocalHubColors.current
    /** Status line built from the status prefix, the live/idle label and [count]. */
    val statusNumber = monitorArgs(
        monitorText("MonitorPage.k216785d9"),
        monitorText(if (isLive) "MonitorPage.k65fe35c4" else "MonitorPage.kf2f3e980"),
        count,
    )
    /** The page title text, shared by both layouts. */
    val titleText = monitorText("MonitorPage.kbca1425f")
    // Used only by the single-row layout. The stacked layout draws its own status Text with a
    // weight, end alignment and an ellipsis, so changing this style does not affect the stacked
    // header.
    val statusText: @Composable () -> Unit = {
        /** Single line, clipped rather than ellipsized. */
        Text(
            text = statusNumber,
            modifier = Modifier.testTag("status-text"),
            color = hub.textSecondary,
            fontSize = HubTokens.Monitor.statusFontSize.sp,
            fontWeight = FontWeight.Normal,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Clip,
        )
    }
    /** The shared range-dropdown + status row content. */
    val rowContent: @Composable () -> Unit = {
        Row(
            horizontalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.formRowGap.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Every child of this Row, including the Spacer below, gets the formRowGap from
            // spacedBy. The gap before the status is therefore formRowGap + betweenSameGroup +
            // formRowGap.
            RangeDropdowns(state)
            Spacer(Modifier.width(HubTokens.SpaceSemantic.betweenSameGroup.dp))
            statusText()
        }
    }

    // Only one branch composes, so the "monitor-header", "monitor-title" and "status-text" tags
    // each appear on exactly one node at a time.
    if (stacked) {
        // Stacked header: title and status on the first line, then the
        // dropdowns wrapped onto a second line.
        Column(Modifier.fillMaxWidth().testTag("monitor-header")) {
            // A minimum rather than a fixed height lets this line grow, for example with a larger
            // font scale. The single-row header below is fixed at buttonHeight.
            Row(
                Modifier.fillMaxWidth().heightIn(min = HubDimens.buttonHeight),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = titleText,
                    modifier = Modifier.testTag("monitor-title"),
                    color = hub.text,
                    fontSize = HubTokens.Font.pageTitleSize.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    softWrap = false,
                )
                Spacer(Modifier.width(HubTokens.SpaceSemantic.betweenSameGroup.dp))
                // The title takes its natural width first. This weighted Text gets whatever width
                // remains, right-aligns within it, and ellipsizes when the status does not fit.
                Text(
                    text = statusNumber,
                    modifier = Modifier.weight(1f).testTag("status-text"),
                    color = hub.textSecondary,
                    fontSize = HubTokens.Monitor.statusFontSize.sp,
                    fontWeight = FontWeight.Normal,
                    maxLines = 1,
                    softWrap = false,
                    textAlign = TextAlign.End,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Uses the same spacing as the FlowRow's line gap, so the space under the title line
            // matches the space between wrapped dropdown lines.
            Spacer(Modifier.height(HubTokens.SpaceSemantic.insideControlY.dp))
            FlowRow(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.formRowGap.dp),
                verticalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.insideControlY.dp),
            ) {
                // RangeDropdowns adds no layout of its own, so its three dropdowns become separate
                // FlowRow children and wrap one by one rather than as a block.
                RangeDropdowns(state)
            }
        }
    } else {
        // Single row: with fitsWidth a weighted Spacer pushes the controls to
        // the end; otherwise the controls sit in a horizontally scrolling row.
        Row(
            Modifier.fillMaxWidth().height(HubDimens.buttonHeight).testTag("monitor-header"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = titleText,
                modifier = Modifier.testTag("monitor-title"),
                color = hub.text,
                fontSize = HubTokens.Font.pageTitleSize.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                softWrap = false,
            )
            // When fitsWidth is true, the weighted Spacer takes all leftover width and rowContent
            // keeps its natural width at the end of the row. When it is false, a fixed gap follows
            // the title and the weighted scroll Row fills the rest.
            if (fitsWidth) {
                Spacer(Modifier.weight(1f))
                rowContent()
            } else {
                Spacer(Modifier.width(HubTokens.SpaceSemantic.formRowGap.dp))
                // The weight limits the viewport to the width left after the title, while
                // horizontalScroll lets rowContent measure wider and be scrolled. The scroll state
                // is remembered only inside this branch, so it resets whenever fitsWidth changes.
                Row(
                    Modifier.weight(1f).horizontalScroll(rememberScrollState()),
                    verticalAlignment = Alignment.CenterVertically,
                ) { rowContent() }
            }
        }
    }
}

/**
 * The three range dropdowns: voltage, current and time base. Each option is
 * an index paired with its step label; a selection is forwarded to
 * [MonitorUiState.selectVoltageStep] / `selectCurrentStep` / `selectTimeStep`.
 */
@Composable
private fun RangeDropdowns(state: MonitorUiState) {
    // Each option pairs a position in VOLTAGE_STEPS with its label, so the table's order sets the
    // option keys. Reordering the table changes which step each key means. remember(state) keeps
    // the same onSelect reference across recompositions until a different state instance arrives.
    HubDropdown(
        label = monitorText("MonitorPage.k03db2d53"),
        options = VOLTAGE_STEPS.indices.map { it to formatStepLabel(VOLTAGE_STEPS[it], "V") },
        selected = state.voltageStepForDisplay(),
        modifier = Modifier.testTag("range-voltage").semantics(mergeDescendants = true) {},
        onSelect = remember(state) { state::selectVoltageStep },
    )
    // Built the same way as the voltage dropdown, from CURRENT_STEPS with an "A" unit. The
    // selection goes to selectCurrentStep.
    HubDropdown(
        label = monitorText("MonitorPage.k0f0f2a23"),
        options = CURRENT_STEPS.indices.map { it to formatStepLabel(CURRENT_STEPS[it], "A") },
        selected = state.currentStepForDisplay(),
        modifier = Modifier.testTag("range-current").semantics(mergeDescendants = true) {},
        onSelect = remember(state) { state::selectCurrentStep },
    )
    // Built the same way again, from TIME_STEPS with an "s" unit. The merged semantics make each
    // dropdown a single node under its test tag.
    HubDropdown(
        label = monitorText("MonitorPage.ke41221ed"),
        options = TIME_STEPS.indices.map { it to formatStepLabel(TIME_STEPS[it], "s") },
        selected = state.timeStepForDisplay(),
        modifier = Modifier.testTag("time-base").semantics(mergeDescendants = true) {},
        onSelect = remember(state) { state::selectTimeStep },
    )
}

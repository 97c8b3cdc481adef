package com.talvifen.hub.ui.screens.timeline

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvifen.hub.ui.components.HubButton
import com.talvifen.hub.ui.components.HubButtonVariant
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TimelineHeader(
    busy: Boolean,
    compact: Boolean,
    shortWindow: Boolean,
    editFirstAllowed: Boolean,
    editSecondAllowed: Boolean,
    onOpenPlans: () -> Unit,
    onCheck: () -> Unit,
    onTestRun: () -> Unit,
    onEditFirst: () -> Unit,
    onEditSecond: () -> Unit,
) {
    val colors = LocalHubColors.current
    val compactContentPadding = timelineCompactActionContentPadding
    // The buttons are built once and reused by both layouts, so each keeps the same test tag and
    // is disabled whenever busy is true.
    val large = @Composable {
        HubButton(
            timelineText("TimelinePage.kccf07ab7"),
            onOpenPlans,
            Modifier.testTag("timeline-plans"),
            HubButtonVariant.Secondary,
            !busy,
            contentPadding = if (compact) compactContentPadding else timelineButtonContentPadding,
        )
    }
    val check = @Composable {
        HubButton(
            timelineText("TimelinePage.k40ffb348"),
            onCheck,
            Modifier.testTag("timeline-check"),
            HubButtonVariant.Secondary,
            !busy,
            contentPadding = if (compact) compactContentPadding else timelineButtonContentPadding,
        )
    }
    // Unlike the other two buttons, the run button keeps the comfortable height and full padding
    // even in the compact layout.
    val test = @Composable {
        HubButton(
            timelineText("TimelinePage.k2d0d3fe9"),
            onTestRun,
            Modifier.testTag("timeline-run"),
            HubButtonVariant.Primary,
            !busy,
            HubTokens.Control.buttonHeightComfortable.dp,
            contentPadding = timelineButtonContentPadding,
        )
    }

    if (compact) {
        Column(
            modifier = Modifier.fillMaxWidth().testTag("timeline-header"),
            verticalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) with maxLines = 2 lets a long title wrap instead of pushing the run
                // button off the row.
                Text(
                    timelineText("TimelinePage.ke53074b3"),
                    Modifier.weight(1f).testTag("timeline-title"),
                    color = colors.text,
                    fontSize = HubTokens.Font.pageTitleSize.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                )
                Spacer(Modifier.width(HubTokens.SpaceSemantic.betweenSameGroup.dp))
                test()
            }
            // The subtitle is dropped in short windows in both layouts to save vertical space.
            if (!shortWindow) {
                Text(timelineText("TimelinePage.k236ef413"), Modifier.fillMaxWidth(), color = colors.textSecondary, fontSize = HubTokens.Font.captionSize.sp)
            }
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp, Alignment.Start),
                verticalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp),
            ) {
                // Plans and Check sit in one inner Row so the FlowRow wraps them together as a
                // single item, never splitting the pair across lines.
                Row(Modifier.align(Alignment.CenterVertically), horizontalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp), verticalAlignment = Alignment.CenterVertically) {
                    large()
                    check()
                }
                // The edit actions appear only in the compact layout. Each one is enabled only
                // when nothing is busy and its own allowed flag is set.
                TimelineEditActions(
                    editFirstEnabled = !busy && editFirstAllowed,
                    editSecondEnabled = !busy && editSecondAllowed,
                    onEditFirst = onEditFirst,
                    onEditSecond = onEditSecond,
                    modifier = Modifier.align(Alignment.CenterVertically),
                    padding = compactContentPadding,
                )
            }
        }
    } else {
        Row(
            Modifier.fillMaxWidth().height(if (shortWindow) 44.dp else 56.dp).testTag("timeline-header"),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column {
                Text(
                    timelineText("TimelinePage.ke53074b3"),
                    Modifier.testTag("timeline-title"),
                    color = colors.text,
                    fontSize = HubTokens.Font.pageTitleSize.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                if (!shortWindow) {
                    Text(timelineText("TimelinePage.k236ef413"), color = colors.textSecondary, fontSize = HubTokens.Font.captionSize.sp)
                }
            }
            // This spacer takes all free width, pushing the action buttons to the end of the row.
            Spacer(Modifier.weight(1f))
            Row(
                horizontalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenGroups.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                large()
                check()
                test()
            }
        }
    }
}

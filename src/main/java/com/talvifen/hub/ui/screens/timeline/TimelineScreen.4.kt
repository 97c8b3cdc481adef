package com.talvifen.hub.ui.screens.timeline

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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvifen.hub.core.timeline.Plan
import com.talvifen.hub.ui.AppLanguage
import com.talvifen.hub.ui.components.HubButton
import com.talvifen.hub.ui.components.HubButtonVariant
import com.talvifen.hub.ui.design.HubFonts
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.localHubColors
import kotlin.math.max

// This part of the timeline screen file holds the status bar with its run/pause/resume/stop
// controls and a helper that totals the planned run length.

@Composable
private fun TimelineStatusBar(
    state: TimelineUiState,
    language: AppLanguage,
    compact: Boolean,
    showFixedText: Boolean,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onStop: () -> Unit,
) {
    val colors = localHubColors.current
    val textColor = when (state.statusTone) {
        StatusTone.Neutral -> colors.textSecondary
        StatusTone.Active -> colors.text
        StatusTone.Warning -> colors.warningText
        StatusTone.Success -> colors.successText
        StatusTone.Error -> colors.errorText
    }
    val isRunning = state.engineState == "running"
    val isPaused = state.engineState == "paused"
    val stateText = when {
        // The fixed text takes precedence over both the running clock and the normal status text.
        showFixedText -> timelineTextFor("TimelinePage.k302646ec", language)
        isRunning -> formatTimeline(
            "TimelinePage.k10ce0645",
            language,
            fmtClockShort(state.playhead.coerceAtLeast(0.0)),
            fmtClockShort(runTotal(state.plan)),
        )
        else -> state.statusText(language)
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(HubTokens.Timeline.statusBarHeight.dp)
            .testTag("timeline-statusbar"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stateText,
            modifier = if (compact) Modifier.weight(1f).testTag("status-text") else Modifier.testTag("status-text"),
            color = textColor,
            fontSize = HubTokens.Font.bodySize.sp,
            maxLines = if (compact) 1 else Int.MAX_VALUE,
            overflow = if (compact) TextOverflow.Ellipsis else TextOverflow.Clip,
        )
        // The issued/expected count appears only in the wide layout, only once the engine has left
        // idle, and only when some actions are expected.
        if (!compact && state.engineState != "idle" && state.expectedActions > 0) {
            Spacer(Modifier.width(HubTokens.SpaceSemantic.betweenSameGroup.dp))
            Text(
                formatTimeline(
                    "TimelinePage.k5ce3a2c9",
                    language,
                    state.issuedActions.toString(),
                    state.expectedActions.toString(),
                ),
                modifier = Modifier.testTag("status-progress"),
                color = colors.textSecondary,
                fontSize = HubTokens.Font.captionSize.sp,
                fontFamily = HubFonts.mono,
            )
        }
        // In the wide layout this spacer pushes the buttons to the right edge.
        if (!compact) Spacer(Modifier.weight(1f))
        // Running shows pause and stop, paused shows resume and stop, and any other engine state
        // shows no buttons.
        if (isRunning) {
            HubButton(
                timelineText("TimelinePage.k130448bc"),
                onPause,
                modifier = Modifier.testTag("run-pause"),
                variant = HubButtonVariant.Secondary,
                contentPadding = timelineButtonContentPadding,
            )
            Spacer(Modifier.width(HubTokens.SpaceSemantic.betweenSameGroup.dp))
            HubButton(
                timelineText("TimelinePage.ka17f70a8"),
                onStop,
                modifier = Modifier.testTag("run-stop"),
                variant = HubButtonVariant.Secondary,
                contentPadding = timelineButtonContentPadding,
            )
        } else if (isPaused) {
            HubButton(
                timelineText("TimelinePage.k1fc1afc5"),
                onResume,
                modifier = Modifier.testTag("run-resume"),
                variant = HubButtonVariant.Secondary,
                contentPadding = timelineButtonContentPadding,
            )
            Spacer(Modifier.width(HubTokens.SpaceSemantic.betweenSameGroup.dp))
            HubButton(
                timelineText("TimelinePage.ka17f70a8"),
                onStop,
                modifier = Modifier.testTag("run-stop"),
                variant = HubButtonVariant.Secondary,
                contentPadding = timelineButtonContentPadding,
            )
        }
    }
}

/**
 * The total depends on the stop mode. Infinite counts one pass of the plan. LoopCount multiplies
 * one pass by the loop count, floored at 1, so a 30.0 pass gives 90.0 at 3 loops and 30.0 at 0
 * loops. TotalDuration uses the plan's duration and ignores its length.
 */
private fun runTotal(plan: Plan): Double = when (plan.stop) {
    Plan.Stop.Infinite -> plan.planLength()
    Plan.Stop.LoopCount -> plan.planLength() * max(1, plan.loopCount)
    Plan.Stop.TotalDuration -> plan.duration
}

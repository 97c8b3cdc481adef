package com.talvifen.hub.ui.screens.timeline

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvifen.hub.ui.components.HubDropdown
import com.talvifen.hub.ui.design.HubFonts
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors

// Scale controls: the snap dropdown and the zoom slider with their labels.
// The zoom slider is disabled while the timeline is locked.
@Composable
private fun TimelineScaleControls(
    state: TimelineUiState,
    locked: Boolean,
    modifier: Modifier = Modifier,
    zoomModifier: Modifier
) {
    val colors = LocalHubColors.current
    // The font scale sizes the dropdown trigger height so the trigger grows with larger system
    // text.
    val fontScale = LocalDensity.current.fontScale
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = timelineText("TimelinePage.k990e5fa8"),
            color = colors.textSecondary,
            fontSize = HubTokens.Font.captionSize.sp
        )
        Spacer(Modifier.width(HubTokens.SpaceSemantic.betweenSameGroup.dp))
        Box(
            modifier = Modifier.width(72.dp).testTag("timeline-snap"),
            contentAlignment = Alignment.TopStart
        ) {
            HubDropdown(
                selected = state.snapStep.toString(),
                options = listOf(0.01 to "0.01", 0.1 to "0.1", 1.0 to "1.0"),
                selectedValue = state.snapStep,
                modifier = Modifier.width(72.dp),
                triggerHeight = timelineDropdownHeight(fontScale),
                triggerContentPadding = timelineDropdownContentPadding,
                onSelected = {
                    state.snapStep = it
                    state.endFieldSession()
                }
            )
        }
        Spacer(Modifier.width(HubTokens.SpaceSemantic.betweenSameGroup.dp))
        Text(
            text = timelineText("TimelinePage.k12e2ed4d"),
            color = colors.textSecondary,
            fontSize = HubTokens.Font.captionSize.sp
        )
        Spacer(Modifier.width(HubTokens.SpaceSemantic.betweenSameGroup.dp))
        // The slider reports fractional floats. toInt() truncates them, so 149.7 becomes 149, and
        // coerceIn keeps the stored zoom inside the same 50..200 range as valueRange.
        Slider(
            value = state.zoomPercent.toFloat(),
            onValueChange = { state.zoomPercent = it.toInt().coerceIn(50, 200) },
            enabled = !locked,
            valueRange = 50f..200f,
            modifier = zoomModifier.testTag("timeline-zoom"),
            colors = SliderDefaults.colors(
                thumbColor = colors.accent,
                activeTrackColor = colors.accent,
                inactiveTrackColor = colors.border
            )
        )
        Spacer(Modifier.width(HubTokens.SpaceSemantic.betweenSameGroup.dp))
        Text(
            text = "${state.zoomPercent}%",
            modifier = Modifier.width(44.dp).testTag("timeline-zoom-label"),
            color = colors.text,
            fontSize = HubTokens.Font.captionSize.sp,
            fontFamily = HubFonts.mono
        )
    }
}

package com.talvifen.hub.ui.screens.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talvifen.hub.ui.components.hubFocusRing
import com.talvifen.hub.ui.design.LocalHubColors
import com.talvifen.hub.ui.design.HubTokens

// Compact toggle: a pill-shaped track with a sliding dot that reflects the checked state.
@Composable
fun CompactToggle(
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalHubColors.current
    // The outer box is the hit area, sized separately from the visible track. Clicks report the
    // flipped value and store nothing, so the caller must pass the new state back as checked. When
    // disabled, clicks are ignored but the colors stay the same.
    Box(
        modifier =
            modifier
                .size(TimelineLayout.toggleHitWidth, TimelineLayout.toggleHitHeight)
                .hubFocusRing(RoundedCornerShape(HubTokens.Radius.pill.dp))
                .clickable(enabled = enabled) { onCheckedChange(!checked) },
        contentAlignment = Alignment.Center,
    ) {
        // A corner radius of half the track height rounds both ends into a pill. When checked, the
        // border matches the fill.
        Row(
            modifier =
                Modifier
                    .width(TimelineLayout.toggleTrackWidth)
                    .height(TimelineLayout.toggleTrackHeight)
                    .background(
                        if (checked) colors.accent else colors.surfaceSunken,
                        RoundedCornerShape(TimelineLayout.toggleTrackHeight / 2f),
                    )
                    .border(
                        1.dp,
                        if (checked) colors.accent else colors.border,
                        RoundedCornerShape(TimelineLayout.toggleTrackHeight / 2f),
                    )
                    .padding(3.dp),
            horizontalArrangement = if (checked) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 16dp dot plus 3dp padding on each side needs a track at least 22dp tall. The dot
            // jumps between ends without animation.
            Box(
                modifier =
                    Modifier
                        .size(16.dp)
                        .background(
                            if (checked) colors.primaryText else colors.border,
                            CircleShape,
                        ),
            )
        }
    }
}

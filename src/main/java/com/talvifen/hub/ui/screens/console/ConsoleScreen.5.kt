package com.talvifen.hub.ui.screens.console

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors

/**
 * Transparent fill, so only the 1dp outline and the text colour set the button apart from what
 * lies behind it.
 */
@Composable
private fun AccentOutlineButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val hub = LocalHubColors.current
    // With enabled false, Surface ignores clicks and the outline falls back from the accent to the
    // border colour, matching the disabled text.
    Surface(
        onClick = onClick,
        modifier = modifier.height(32.dp),
        enabled = enabled,
        shape = RoundedCornerShape(HubTokens.Radius.control.dp),
        color = Color.Transparent,
        border = BorderStroke(1.dp, if (enabled) hub.accent else hub.border),
    ) {
        // Height is fixed at 32dp, so width comes from the text plus 12dp on each side.
        Box(modifier = Modifier.padding(horizontal = 12.dp), contentAlignment = Alignment.Center) {
            Text(
                text = text,
                color = if (enabled) hub.accent else hub.textDisabled,
                fontSize = HubTokens.Font.bodySize.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

@Composable
private fun EmptyDetailCard(modifier: Modifier = Modifier) {
    val colors = LocalHubColors.current
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(HubTokens.Radius.card.dp),
        color = colors.surface,
        border = BorderStroke(1.dp, colors.border),
    ) {
    }
}

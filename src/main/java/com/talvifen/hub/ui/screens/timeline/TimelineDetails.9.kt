package com.talvifen.hub.ui.screens.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvifen.hub.ui.components.hubFocusRing
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors

/**
 * Toggle chip: checked switches fill, border and label to accent colours. When enabled is false,
 * clicks are ignored but the checked look stays.
 */
@Composable
private fun CheckableChip(
    label: String,
    checked: Boolean,
    enabled: Boolean,
    testTag: String,
    onClick: () -> Unit
) {
    val colors = LocalHubColors.current
    // Background and border come before clickable and padding, so they paint the whole chip, and
    // padding placed after clickable keeps the padded area inside the touch target.
    Box(
        modifier = Modifier
            .height(HubTokens.Control.buttonHeight.dp)
            .background(
                if (checked) colors.accentSoft else Color.Transparent,
                RoundedCornerShape(HubTokens.Radius.control.dp)
            )
            .border(
                1.dp,
                if (checked) colors.accent else colors.border,
                RoundedCornerShape(HubTokens.Radius.control.dp)
            )
            .hubFocusRing()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = HubTokens.SpaceSemantic.insideControlX.dp)
            .testTag(testTag),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            color = if (checked) colors.accent else colors.text,
            fontSize = HubTokens.Font.captionSize.sp
        )
    }
}

@Composable
fun TimelineNumberField(
    value: String,
    enabled: Boolean,
    tag: String,
    suffix: String,
    onValueChange: (String) -> Unit,
    onDone: () -> Unit = {},
    focusRequester: FocusRequester? = null,
    modifier: Modifier = Modifier
) {
    val colors = LocalHubColors.current
    // Uses the same height token as CheckableChip, so both line up when placed side by side.
    Row(
        modifier = modifier.height(HubTokens.Control.buttonHeight.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // weight(1f) gives the field all width left after the suffix, so the suffix keeps its
        // natural size at the row's end.
        TimelineTextField(
            value = value,
            enabled = enabled,
            tag = tag,
            onValueChange = onValueChange,
            onDone = onDone,
            focusRequester = focusRequester,
            singleLine = true,
            modifier = Modifier.weight(1f)
        )
        // An empty suffix adds no Text, so spacedBy inserts no 4 dp gap and the field takes the
        // whole row.
        if (suffix.isNotEmpty()) {
            Text(
                text = suffix,
                color = colors.textSecondary,
                fontSize = HubTokens.Font.captionSize.sp
            )
        }
    }
}

package com.talvifen.hub.ui.screens.device

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talvifen.hub.ui.design.HubDimens
import com.talvifen.hub.ui.design.HubFonts
import com.talvifen.hub.ui.design.LocalHubColors
import com.talvifen.hub.ui.design.desktopText

// A labelled, selectable value; blank values are shown as a dash.
@Composable
private fun InfoCell(label: String, value: String, modifier: Modifier = Modifier) {
    val colors = LocalHubColors.current
    Column(modifier) {
        Text(label, color = colors.textSecondary, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(4.dp))
        // Only the value sits in the selection area, so the label is never copied with it.
        SelectionContainer {
            Text(
                value.ifBlank { "—" },
                color = colors.text,
                style = MaterialTheme.typography.bodyMedium.copy(fontFamily = HubFonts.mono),
            )
        }
    }
}

/**
 * A bordered button whose fill, border, text colour and description all follow `blinking`; the
 * same onClick is used whether blinking or not.
 */
@Composable
private fun LocateButton(
    blinking: Boolean,
    enabled: Boolean,
    height: Dp = HubDimens.buttonHeight,
    onClick: () -> Unit,
) {
    val colors = LocalHubColors.current
    val label = desktopText("闪烁定位")
    // The stop hint is added to the spoken description only while blinking; otherwise it stays
    // empty and the description is just the label.
    val stateLabel =
        if (blinking) "，" + desktopText("再次点击停止闪烁") else ""
    val shape = RoundedCornerShape(HubDimens.controlRadius)
    // When idle the fill is transparent, so only the border marks the button.
    Surface(
        onClick = onClick,
        modifier = Modifier
            .height(height)
            .testTag("locate-button")
            .semantics(mergeDescendants = false) {
                role = Role.Button
                contentDescription = label + stateLabel
            },
        enabled = enabled,
        shape = shape,
        color = if (blinking) colors.accentSoft else Color.Transparent,
        border = BorderStroke(
            1.dp,
            if (blinking) colors.accent else colors.border,
        ),
    ) {
        Box(Modifier.padding(horizontal = 12.dp), contentAlignment = Alignment.Center) {
            Text(
                desktopText("闪烁定位"),
                color = when {
                    // Disabled is checked before blinking, so a disabled button shows the disabled
                    // colour even while blinking.
                    !enabled -> colors.textDisabled
                    blinking -> colors.accent
                    else -> colors.text
                },
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

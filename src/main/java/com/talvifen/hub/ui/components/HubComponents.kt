/*
 * Draws the app's themed Compose controls, such as buttons, pickers, toggles and small labels.
 * Each composable reads the palette from LocalHubColors when it composes and sizes itself from
 * HubDimens and HubTokens, so it must run under a composition that provides those colors.
 * Selection, checked and step values belong to the caller: each control shows the value it is
 * given and reports user input through a callback. The dropdown is the one exception, keeping its
 * own open or closed flag. hubActionButtonHeight supplies HubButton's default height, so text size
 * settings reach every button that keeps that default.
 */
package com.talvifen.hub.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvifen.hub.ui.design.HubDimens
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors

/**
 * With the user's font scale above 1, the height comes from the third font size step multiplied by
 * the line height ratio, converted from sp to dp, plus 16dp of vertical room. Because sp-to-dp
 * conversion applies the current font scale, the result grows with the user's text size. At scale
 * 1 or below, the fixed buttonHeight is used.
 */
@Composable
fun hubActionButtonHeight(): Dp = if (LocalConfiguration.current.fontScale > 1f) {
    // Indexing sizeScale[2] needs at least three entries in that list, or this throws.
    with(LocalDensity.current) { (HubTokens.Font.sizeScale[2] * HubTokens.Font.lineHeightRatio).sp.toDp() + 16.dp }
} else {
    HubDimens.buttonHeight
}

/**
 * All variants share the height, enabled flag and label. A null contentPadding picks the Material
 * default for the chosen variant. The default height is worked out in the caller's composition, so
 * it follows font scale changes there.
 */
@Composable
fun HubButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: HubButtonVariant = HubButtonVariant.Primary,
    enabled: Boolean = true,
    height: Dp = hubActionButtonHeight(),
    contentPadding: PaddingValues? = null
) {
    val colors = LocalHubColors.current
    // The height is chained after the caller's modifier, so a height the caller already set in its
    // modifier takes precedence; earlier size modifiers constrain later ones.
    val modifier = modifier.height(height)

    when (variant) {
        HubButtonVariant.Primary -> Button(
            onClick = onClick,
            modifier = modifier,
            enabled = enabled,
            colors = ButtonDefaults.buttonColors(
                containerColor = colors.accent,
                contentColor = colors.primaryText,
                disabledContainerColor = colors.surfaceSunken,
                disabledContentColor = colors.textDisabled
            ),
            contentPadding = contentPadding ?: ButtonDefaults.ContentPadding
        ) { Text(text) }

        HubButtonVariant.Secondary -> OutlinedButton(
            onClick = onClick,
            modifier = modifier,
            enabled = enabled,
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = colors.text,
                disabledContentColor = colors.textDisabled
            ),
            border = BorderStroke(1.dp, colors.border),
            contentPadding = contentPadding ?: ButtonDefaults.ContentPadding
        ) { Text(text) }

        // The text variant has no container or border, and its padding falls back to the narrower
        // TextButtonContentPadding.
        HubButtonVariant.Text -> TextButton(
            onClick = onClick,
            modifier = modifier,
            enabled = enabled,
            colors = ButtonDefaults.textButtonColors(
                contentColor = colors.accent,
                disabledContentColor = colors.textDisabled
            ),
            contentPadding = contentPadding ?: ButtonDefaults.TextButtonContentPadding
        ) { Text(text) }

        // Same as Primary except the container uses the error color.
        HubButtonVariant.Danger -> Button(
            onClick = onClick,
            modifier = modifier,
            enabled = enabled,
            colors = ButtonDefaults.buttonColors(
                containerColor = colors.error,
                contentColor = colors.primaryText,
                disabledContainerColor = colors.surfaceSunken,
                disabledContentColor = colors.textDisabled
            ),
            contentPadding = contentPadding ?: ButtonDefaults.ContentPadding
        ) { Text(text) }

        // The border stays the error color whether or not the button is enabled; only the content
        // color switches to textDisabled.
        HubButtonVariant.DangerOutline -> OutlinedButton(
            onClick = onClick,
            modifier = modifier,
            enabled = enabled,
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = colors.error,
                disabledContentColor = colors.textDisabled
            ),
            border = BorderStroke(1.dp, colors.error),
            contentPadding = contentPadding ?: ButtonDefaults.ContentPadding
        ) { Text(text) }
    }
}

/**
 * The caller must store the chosen value and pass it back as selected, because the button label
 * follows selected, not the last click.
 */
@Composable
fun <T> HubDropdown(
    label: String,
    options: List<Pair<T, String>>,
    selected: T,
    modifier: Modifier = Modifier,
    height: Dp = HubDimens.buttonHeight,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    onSelect: (T) -> Unit
) {
    val colors = LocalHubColors.current
    // The open flag is held by remember, so it lasts across recompositions at this call site but
    // is reset when the composable leaves composition.
    var expanded by remember { mutableStateOf(false) }
    // The first option whose key equals selected gives the label, and the label parameter is shown
    // when none match. Example: with options (1,"One") and (2,"Two"), selected 2 shows "Two" and
    // selected 3 shows the label.
    val selectedText = options.firstOrNull { it.first == selected }?.second ?: label
    // The Box anchors the menu under the button. The caller's modifier sizes the Box, while the
    // height applies only to the button.
    Box(modifier = modifier) {
        OutlinedButton(
            onClick = { expanded = true },
            modifier = Modifier.height(height),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = colors.text
            ),
            border = BorderStroke(1.dp, colors.border),
            contentPadding = contentPadding
        ) {
            Text(selectedText, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.width(4.dp))
            Text("▾", color = colors.textSecondary)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEach { (value, text) ->
                DropdownMenuItem(
                    text = { Text(text, color = if (value == selected) colors.accent else colors.text) },
                    onClick = { expanded = false; onSelect(value) }
                )
            }
        }
    }
}

/**
 * Only the Switch reacts to taps; the label and secondary text are not clickable.
 */
@Composable
fun HubToggle(
    label: String,
    checked: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    secondary: String? = null,
    onCheckedChange: (Boolean) -> Unit
) {
    val colors = LocalHubColors.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = HubDimens.buttonHeightComfortable)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weighted column takes the spare width, which pushes the Switch to the end of the
        // row.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = label, color = if (enabled) colors.text else colors.textDisabled)
            // The secondary line keeps textSecondary even when the toggle is disabled.
            secondary?.let {
                Text(
                    text = it,
                    color = colors.textSecondary
                )
            }
        }
        Switch(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
    }
}

/**
 * Each press reports a step of -1 or +1. The caller applies the change, enforces any limits and
 * passes the new value back as formatted text.
 */
@Composable
fun HubStepper(
    value: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onStep: (Int) -> Unit
) {
    val colors = LocalHubColors.current
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        modifier = modifier.height(HubDimens.buttonHeight)
    ) {
        TextButton(
            onClick = { onStep(-1) },
            enabled = enabled,
            modifier = Modifier.size(HubDimens.buttonHeight)
        ) {
            Text("−", color = if (enabled) colors.text else colors.textDisabled)
        }
        Text(value, color = if (enabled) colors.text else colors.textDisabled, fontWeight = FontWeight.Medium)
        TextButton(
            onClick = { onStep(1) },
            enabled = enabled,
            modifier = Modifier.size(HubDimens.buttonHeight)
        ) {
            // Gives the same color choice as the minus label, written as two branches.
            if (enabled) {
                Text("+", color = colors.text)
            } else {
                Text("+", color = colors.textDisabled)
            }
        }
    }
}

/**
 * Every option with a key equal to selected is highlighted, so duplicate keys light up together
 * and an unmatched value highlights nothing. Tapping calls onSelect even for the option already
 * selected.
 */
@Composable
fun <T> HubSegmented(
    options: List<Pair<T, String>>,
    selected: T,
    modifier: Modifier = Modifier,
    onSelect: (T) -> Unit
) {
    val colors = LocalHubColors.current
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        modifier = modifier.height(HubDimens.buttonHeight)
    ) {
        options.forEach { (value, text) ->
            val isSelected = value == selected
            Surface(
                onClick = { onSelect(value) },
                shape = RoundedCornerShape(HubTokens.Radius.control.dp),
                color = if (isSelected) colors.accentSoft else Color.Transparent,
                border = BorderStroke(1.dp, if (isSelected) colors.accent else colors.border),
                modifier = Modifier.height(HubDimens.buttonHeight)
            ) {
                Box(modifier = Modifier.padding(horizontal = 12.dp), contentAlignment = Alignment.Center) {
                    Text(text, color = if (isSelected) colors.accent else colors.text)
                }
            }
        }
    }
}

@Composable
fun HubBadge(
    text: String,
    color: Color,
    modifier: Modifier = Modifier
) {
    val colors = LocalHubColors.current
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        modifier = modifier.height(HubDimens.buttonHeight)
    ) {
        // An 8dp circle filled with the caller's color. The text beside it always uses
        // textSecondary.
        Box(Modifier.size(8.dp).background(color, CircleShape))
        Text(text, color = colors.textSecondary)
    }
}

@Composable
fun HubSectionHeader(title: String, modifier: Modifier = Modifier, trailing: (@Composable () -> Unit)? = null) {
    val colors = LocalHubColors.current
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .fillMaxWidth()
            .height(HubDimens.tableHeaderHeight)
    ) {
        // The weighted title fills the free width, so the trailing content, when given, sits at
        // the far end.
        Text(title, color = colors.text, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        trailing?.invoke()
    }
}

@Composable
fun HubStatTile(label: String, value: String, suffix: String = "", modifier: Modifier = Modifier) {
    val colors = LocalHubColors.current
    Column(modifier = modifier) {
        Text(label, color = colors.textSecondary)
        // Bottom alignment lines up the smaller suffix with the bottom edge of the large value.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(value, color = colors.text, fontSize = HubTokens.Font.displaySize.sp, fontWeight = FontWeight.SemiBold)
            // An empty suffix skips both the spacer and the text, so no 4dp gap is left.
            if (suffix.isNotEmpty()) {
                Spacer(Modifier.width(4.dp))
                Text(suffix, color = colors.textSecondary)
            }
        }
    }
}

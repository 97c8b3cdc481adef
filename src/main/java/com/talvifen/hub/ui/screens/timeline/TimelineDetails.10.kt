package com.talvifen.hub.ui.screens.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvifen.hub.ui.components.hubFocusRing
import com.talvifen.hub.ui.design.HubFonts
import com.talvifen.hub.ui.design.LocalHubColors
import com.talvifen.hub.ui.design.HubTokens

// Single-line field; numeric mode switches to a mono font and a decimal keyboard.
// onFocusLost fires whenever the field reports it is not focused.
@Composable
fun TimelineTextField(
    value: String,
    enabled: Boolean,
    tag: String,
    onValueChange: (String) -> Unit,
    onFocusLost: () -> Unit = {},
    requester: FocusRequester? = null,
    numeric: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val colors = LocalHubColors.current
    // Background and border share this shape so both round the same corners; when disabled, the
    // border drops to half alpha and the text uses the disabled colour.
    val shape = RoundedCornerShape(HubTokens.Radius.control.dp)
    // The caller's modifier comes first, so any height it sets takes precedence over the fixed
    // input height. Vertical padding is zero because the decoration Box centres the single line
    // inside that height. A requester is attached only when one is passed, since focusRequester
    // takes a non-null FocusRequester.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        enabled = enabled,
        singleLine = true,
        textStyle = TextStyle(
            color = if (enabled) colors.text else colors.textDisabled,
            fontSize = HubTokens.Font.bodySize.sp,
            fontFamily = if (numeric) HubFonts.mono else HubFonts.display,
        ),
        cursorBrush = SolidColor(colors.accent),
        keyboardOptions = KeyboardOptions(keyboardType = if (numeric) KeyboardType.Decimal else KeyboardType.Text),
        modifier = modifier
            .height(HubTokens.Control.inputHeight.dp)
            .background(colors.surface, shape)
            .border(1.dp, if (enabled) colors.border else colors.border.copy(alpha = 0.5f), shape)
            .padding(horizontal = HubTokens.SpaceSemantic.betweenSameGroup.dp, vertical = 0.dp)
            .onFocusChanged { if (!it.isFocused) onFocusLost() }
            .hubFocusRing()
            .testTag(tag)
            .let { baseModifier ->
                if (requester != null) baseModifier.focusRequester(requester) else baseModifier
            },
        decorationBox = { innerTextField ->
            Box(contentAlignment = Alignment.CenterStart) { innerTextField() }
        },
    )
}

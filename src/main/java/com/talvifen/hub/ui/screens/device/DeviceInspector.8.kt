package com.talvifen.hub.ui.screens.device

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.talvifen.hub.ui.design.LocalHubColors
import com.talvifen.hub.ui.design.desktopText

// Records the new focus state, reports it, and fires onFocusLost when focus was just lost.
private fun onFocusChange(
    onFocused: (Boolean) -> Unit,
    onFocusLost: () -> Unit,
    wasFocused: MutableState<Boolean>,
    focusState: FocusState,
) {
    var focused by wasFocused
    // Read the old value before it is overwritten on the next line, or the true-to-false check
    // below could never pass.
    val wasFocusedValue = focused
    focused = focusState.isFocused
    onFocused(focusState.isFocused)
    // Fires only on a focused-to-unfocused transition, so repeated unfocused events do not call
    // onFocusLost again.
    if (wasFocusedValue && !focusState.isFocused) {
        onFocusLost()
    }
}

private fun readFlag(state: MutableState<Boolean>): Boolean {
    var flag = state.value
    return flag
}

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    var flag = value
    state.value = flag
}

private fun onImeAction(
    onDone: () -> Unit,
    focusManager: FocusManager,
    focused: MutableState<Boolean>,
    keyboardActionScope: KeyboardActionScope,
) {
    // Cleared before clearFocus, so if onFocusChange tracks this same state, the focus loss it
    // triggers is not seen as a transition and onFocusLost does not fire after onDone.
    focused.value = false
    onDone()
    focusManager.clearFocus()
}

@Composable
private fun PolicyRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    enabled: Boolean,
    testTag: String,
    onCheckedChange: (Boolean) -> Unit,
) {
    val colors = LocalHubColors.current
    val status = desktopText(if (checked) "\u5f00" else "\u5173")
    // The whole column is the click target and toggles to the opposite of checked, the same value
    // the Switch reports.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(enabled = enabled) { onCheckedChange(!checked) }
            .semantics {
                // Title and the on/off label are read as one description, so the current state is
                // announced with the title.
                contentDescription = "${title}\uff0c$status"
            },
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
                color = if (enabled) colors.text else colors.textDisabled,
            )
            // 整行已可点击，Switch 不强制最小触控尺寸。
            CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
                Switch(
                    checked = checked,
                    onCheckedChange = onCheckedChange,
                    enabled = enabled,
                    modifier = Modifier.testTag(testTag),
                )
            }
        }
        Text(
            text = subtitle,
            style = MaterialTheme.typography.bodySmall,
            color = if (enabled) colors.textSecondary else colors.textDisabled,
        )
    }
}

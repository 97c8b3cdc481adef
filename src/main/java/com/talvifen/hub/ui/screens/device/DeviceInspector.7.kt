package com.talvifen.hub.ui.screens.device

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.talvifen.hub.ui.design.HubDimens
import com.talvifen.hub.ui.design.LocalHubColors

/** A labelled text field with an optional trailing icon, an error line and
 * focus handling that commits the edit on blur or IME Done. */
@Composable
private fun DeviceTextField(
    label: String,
    value: String,
    enabled: Boolean,
    error: String?,
    placeholder: String,
    testTag: String,
    visualTransformation: VisualTransformation =
        VisualTransformation.None,
    trailingIcon: (@Composable () -> Unit)? = null,
    onValueChange: (String) -> Unit,
    onCommit: () -> Unit,
    onFocusChange: (Boolean) -> Unit
) {
    val colors = LocalHubColors.current
    val focusManager = LocalFocusManager.current
    // Mirrors the field's focus. It drives the commit-on-blur check, the focus ring and whether
    // the placeholder shows.
    var focused by remember { mutableStateOf(false) }

    // If the field is disabled while focused, the focus can remain on a
    // disabled control. Commit the value and clear focus.
    LaunchedEffect(enabled) {
        // The flag is cleared before committing so that the blur which clearFocus() triggers sees
        // wasFocused as false and does not commit a second time. This effect also runs on first
        // composition, when focused is still false, so nothing happens then.
        if (!enabled && focused) {
            focused = false
            onCommit()
            focusManager.clearFocus()
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                color = if (enabled) colors.textSecondary else colors.textDisabled,
                style = MaterialTheme.typography.bodySmall
            )
            // The label takes weight 1f, so the icon sits at the far end of the row.
            trailingIcon?.invoke()
        }
        Spacer(Modifier.height(4.dp))
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .height(HubDimens.inputHeight)
                .onFocusChanged {
                    // Commit only when focus is actually lost after being held.
                    val wasFocused = focused
                    // The local flag is updated before the callback, so the border, the
                    // placeholder and later checks all see the new focus state.
                    focused = it.isFocused
                    onFocusChange(it.isFocused)
                    // onFocusChanged also fires with isFocused false when the field first
                    // attaches. Comparing against the previous value limits commits to a real
                    // focused-to-unfocused change, and skips the blur that follows the IME Done
                    // and disable paths, since those clear focused first.
                    if (!it.isFocused && wasFocused) {
                        onCommit()
                    }
                }
                .testTag(testTag)
                .semantics {
                    // Uses the label as the content description, so the field is announced and can
                    // be found by its label.
                    contentDescription = label
                },
            enabled = enabled,
            textStyle = MaterialTheme.typography.bodyMedium.copy(
                color = if (enabled) colors.text else colors.textDisabled
            ),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(
                onDone = {
                    focused = false
                    onCommit()
                    focusManager.clearFocus()
                }
            ),
            singleLine = true,
            visualTransformation = visualTransformation,
            cursorBrush = SolidColor(colors.accent),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            color = if (enabled) colors.surface else colors.surfaceSunken,
                            shape = RoundedCornerShape(HubDimens.controlRadius)
                        )
                        .border(
                            border = BorderStroke(
                                width = if (focused && enabled) {
                                    // The accent ring appears only when the field is both focused
                                    // and enabled. Otherwise the field keeps the plain 1.dp
                                    // border.
                                    HubDimens.focusRingWidth
                                } else {
                                    1.dp
                                },
                                color = if (focused && enabled) {
                                    colors.accent
                                } else {
                                    colors.border
                                }
                            ),
                            shape = RoundedCornerShape(HubDimens.controlRadius)
                        )
                        .padding(horizontal = 12.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // The placeholder shows only when the field is both empty and unfocused, so an
                    // empty field that has focus shows just the cursor.
                    if (value.isEmpty() && !focused) {
                        Text(
                            text = placeholder,
                            color = colors.textDisabled,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                    innerTextField()
                }
            }
        )
        // A non-null but empty error still adds the 4.dp gap below the field.
        if (error != null) {
            Spacer(Modifier.height(4.dp))
            Text(
                text = error,
                color = colors.errorText,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

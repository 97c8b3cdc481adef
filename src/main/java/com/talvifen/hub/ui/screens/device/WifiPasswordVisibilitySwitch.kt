/*
 * Draws the switch that shows or hides the Wi-Fi password, with a fixed test tag and a content
 * description; the switch is disabled whenever Wi-Fi is not editable.
 */
package com.talvifen.hub.ui.screens.device

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

@Composable
internal fun WifiPasswordVisibilitySwitch(
    passwordVisibilityDescription: String,
    passwordVisible: Boolean,
    onPasswordVisibleChange: (Boolean) -> Unit,
    wifiEditable: Boolean,
) {
    val m = Modifier.testTag("device-wifi-password-visibility")
    // Remembered with the description as its key, so the same lambda is reused until the text
    // changes.
    val semanticsProperties: SemanticsPropertyReceiver.() -> Unit = remember(passwordVisibilityDescription) {
        { contentDescription = passwordVisibilityDescription }
    }
    val m2 = m.semantics(mergeDescendants = false, properties = semanticsProperties)
    // The switch holds no state of its own: it shows passwordVisible and only reports toggles
    // through the callback.
    Switch(
        checked = passwordVisible,
        onCheckedChange = onPasswordVisibleChange,
        modifier = m2,
        enabled = wifiEditable,
    )
}

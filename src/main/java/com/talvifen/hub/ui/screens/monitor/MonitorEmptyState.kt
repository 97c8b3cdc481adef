/*
 * Shows a bordered card with a title, a hint and a rescan button for the case where no devices are
 * listed. Two pieces of remembered state drive the card: `scanning` blocks repeat taps and
 * disables the button, and `feedback` holds an optional message line. A click calls
 * `devices.scan()` and then starts a coroutine in the composition's scope. After 1500 ms the
 * coroutine clears `scanning` and reads `deviceCount()`. When that count is zero it sets
 * `feedback`, which makes the message line appear.
 */
package com.talvifen.hub.ui.screens.monitor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.ui.components.HubButton
import com.talvifen.hub.ui.components.HubButtonVariant
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Empty state shown when no devices are found.
 * The rescan button calls [DeviceManager.scan] and, after a short wait,
 * shows feedback if there are still no devices.
 */
@Composable
fun MonitorEmptyState(devices: DeviceManager, modifier: Modifier = Modifier) {
    val hub = LocalHubColors.current
    val scope = rememberCoroutineScope()
    // Checked at the top of `onClick` and also negated into `enabled`, so a second scan cannot
    // start while the 1500 ms wait runs.
    var scanning by remember { mutableStateOf(false) }
    // An empty string means no message; the check near the end of the card uses this to decide
    // whether to show the line.
    var feedback by remember { mutableStateOf("") }
    // Read here during composition, so the launched coroutine uses the captured value and does not
    // call `monitorText` itself.
    val rescanEmptyText = monitorText(MonitorKeys.rescanEmpty)

    Surface(
        modifier = modifier
            .fillMaxWidth()
            .testTag("monitor-empty"),
        shape = RoundedCornerShape(HubTokens.Radius.card.dp),
        color = hub.surface,
        border = BorderStroke(1.dp, hub.border),
    ) {
        Column(
            modifier = Modifier.padding(HubTokens.SpaceSemantic.windowContentMargin.dp),
        ) {
            Text(
                text = monitorText(MonitorKeys.emptyTitle),
                color = hub.text,
                fontSize = HubTokens.Font.sectionTitleSize.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = (HubTokens.Font.sectionTitleSize * 1.25f).sp,
            )
            Spacer(Modifier.height(HubTokens.SpaceSemantic.betweenSameGroup.dp))
            Text(
                text = monitorText(MonitorKeys.emptyHint),
                color = hub.textSecondary,
                fontSize = HubTokens.Font.bodySize.sp,
                lineHeight = (HubTokens.Font.bodySize * 1.25f).sp,
            )
            // This gap uses the between-groups spacing rather than the same-group spacing, which
            // sets the button apart from the two texts.
            Spacer(Modifier.height(HubTokens.SpaceSemantic.betweenGroups.dp))
            HubButton(
                text = monitorText(MonitorKeys.rescan),
                onClick = {
                    if (!scanning) {
                        // This is set before `scan()` is called, so the button disables at once
                        // and a quick second tap fails the `!scanning` guard.
                        scanning = true
                        // Clears any message left from an earlier rescan, so no old note stays
                        // visible during the new wait.
                        feedback = ""
                        devices.scan()
                        scope.launch {
                            // The wait is a fixed 1500 ms and does not depend on when `scan()`
                            // finishes; `scan()` is called from a plain lambda, so nothing here
                            // awaits it.
                            delay(1500L)
                            scanning = false
                            // The count is read once, after the wait. A count above zero leaves
                            // `feedback` empty, so no message line is shown.
                            if (devices.deviceCount() == 0) {
                                feedback = rescanEmptyText
                            }
                        }
                    }
                },
                modifier = Modifier.testTag("empty-rescan"),
                variant = HubButtonVariant.Secondary,
                enabled = !scanning,
            )
            // The spacer sits inside this block, so the card gets no extra gap when there is no
            // message.
            if (feedback.isNotEmpty()) {
                Spacer(Modifier.height(HubTokens.SpaceSemantic.betweenSameGroup.dp))
                Text(
                    text = feedback,
                    modifier = Modifier.testTag("empty-feedback"),
                    color = hub.textSecondary,
                    fontSize = HubTokens.Font.bodySize.sp,
                )
            }
        }
    }
}

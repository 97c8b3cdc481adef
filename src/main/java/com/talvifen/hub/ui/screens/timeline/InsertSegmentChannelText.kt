/*
 * Renders a segment's channel id as semibold body-size text inside a Row, tagged "insert-channel"
 * so UI tests can find it.
 */
package com.talvifen.hub.ui.screens.timeline

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.talvifen.hub.ui.design.HubColors
import com.talvifen.hub.ui.design.HubTokens

private class InsertSegmentChannelText(private val channelId: String, private val hub: HubColors) {

    @Composable
    fun RowScope.Content() {
        // weight(1f) gives the label the Row's leftover width, which is why Content is a RowScope
        // extension callable only inside a Row.
        Text(
            channelId,
            modifier = Modifier.weight(1f).testTag("insert-channel"),
            color = hub.text,
            fontSize = HubTokens.Font.bodySize.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

package com.talvifen.hub.ui.screens.console

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvifen.hub.core.Channel
import com.talvifen.hub.core.Device
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors

/**
 * Bordered card that shows the bus summary of a device and its channels.
 */
@Composable
internal fun ConsoleSummaryCard(
  device: Device,
  channels: List<Channel>,
) {
  val colors = LocalHubColors.current
  // Anything that finds this card by the "bus-summary" tag depends on that exact string. The same
  // holds for "console-empty" and "rescan".
  Surface(
    modifier = Modifier.fillMaxWidth().testTag("bus-summary"),
    shape = RoundedCornerShape(HubTokens.Radius.card.dp),
    color = colors.surface,
    border = BorderStroke(1.dp, colors.border),
  ) {
    // The inner padding is a fixed 16dp, unlike the empty card, which uses the window content
    // margin.
    Box(modifier = Modifier.padding(16.dp)) {
      ConsoleBusSummary(device = device, channels = channels)
    }
  }
}

/**
 * Card shown when no device is available; the rescan button is disabled while scanning.
 */
@Composable
internal fun ConsoleEmptyCard(
  scanning: Boolean,
  onRescan: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val hub = LocalHubColors.current
  // The caller's modifier is applied before the tag. The inner Column starts from a fresh
  // Modifier, so caller sizing or padding applies only to this Surface.
  Surface(
    modifier = modifier.testTag("console-empty"),
    shape = RoundedCornerShape(HubTokens.Radius.card.dp),
    color = hub.surface,
    border = BorderStroke(1.dp, hub.border),
  ) {
    Column(
      modifier = Modifier.padding(HubTokens.SpaceSemantic.windowContentMargin.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).background(hub.textDisabled, CircleShape))
        Spacer(Modifier.width(8.dp))
        // Line height is 1.25 times the font size; a 16sp body gives 20sp lines. The other texts
        // in this card follow the same rule.
        Text(
          text = consoleText("ConsolePage.kf2f3e980"),
          color = hub.textSecondary,
          fontSize = HubTokens.Font.bodySize.sp,
          lineHeight = (HubTokens.Font.bodySize * 1.25f).sp,
        )
      }
      Spacer(Modifier.height(16.dp))
      Text(
        text = consoleText("ConsolePage.k88fa0c1b"),
        color = hub.text,
        fontSize = HubTokens.Font.sectionTitleSize.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = (HubTokens.Font.sectionTitleSize * 1.25f).sp,
      )
      Spacer(Modifier.height(8.dp))
      Text(
        text = consoleText("ConsolePage.kd9b1f048"),
        color = hub.textSecondary,
        fontSize = HubTokens.Font.bodySize.sp,
        lineHeight = (HubTokens.Font.bodySize * 1.25f).sp,
      )
      Spacer(Modifier.height(8.dp))
      // The button is disabled while a scan runs, so onRescan cannot be invoked again until
      // scanning turns false.
      AccentOutlineButton(
        text = consoleText("ConsolePage.k7b3a48e2"),
        enabled = !scanning,
        onClick = onRescan,
        modifier = Modifier.testTag("rescan"),
      )
    }
  }
}

package com.talvifen.hub.ui.screens.timeline

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvifen.hub.ui.components.HubButton
import com.talvifen.hub.ui.components.HubButtonVariant
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors

/**
 * isSegment switches only the title and hint text; the two buttons, their actions and tags stay
 * the same either way.
 */
@Composable
private fun DetailsEmptyState(
  isSegment: Boolean,
  onInsert: () -> Unit,
  onLoad: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val colors = LocalHubColors.current
  // Content sits at the top start rather than centered, even though the box fills all available
  // space.
  Box(
    modifier = modifier
      .fillMaxSize()
      .padding(HubTokens.SpaceSemantic.insideControlX.dp),
    contentAlignment = Alignment.TopStart,
  ) {
    Column(
      verticalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      Text(
        text = if (isSegment) timelineText("SegmentDetailsPanel.k2b1933bc") else timelineText("SegmentDetailsPanel.k22034f56"),
        color = colors.text,
        fontSize = HubTokens.Font.sectionTitleSize.sp,
        fontWeight = FontWeight.SemiBold,
      )
      Text(
        text = if (isSegment) timelineText("SegmentDetailsPanel.kdbe59aca") else timelineText("SegmentDetailsPanel.k1dcdb36e"),
        color = colors.textSecondary,
        fontSize = HubTokens.Font.bodySize.sp,
      )
      Row(
        horizontalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp),
        verticalAlignment = Alignment.Top,
      ) {
        // Tests locate these buttons by their tags, so changing a tag means changing those tests
        // too.
        HubButton(
          text = timelineText("SegmentDetailsPanel.ka0ba075d"),
          onClick = onInsert,
          modifier = Modifier.testTag("details-empty-insert"),
          variant = HubButtonVariant.Secondary,
          contentPadding = timelineButtonContentPadding,
        )
        HubButton(
          text = timelineText("SegmentDetailsPanel.k59e14236"),
          onClick = onLoad,
          modifier = Modifier.testTag("details-empty-load"),
          variant = HubButtonVariant.Secondary,
          contentPadding = timelineButtonContentPadding,
        )
      }
    }
  }
}

/**
 * Renders one row per pair, label on the left and value on the right. Both sides are cut to a
 * single line with an ellipsis, so a long value never wraps or grows the row. An empty list yields
 * an empty column.
 */
@Composable
private fun DetailLines(values: List<Pair<String, String>>) {
  val colors = LocalHubColors.current
  Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
    values.forEach { (label, value) ->
      Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = colors.textSecondary, fontSize = HubTokens.Font.smallSize.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Monospace gives every character the same width, so values of equal length line up across
        // rows.
        Text(value, color = colors.text, fontSize = HubTokens.Font.monoSmallSize.sp, fontFamily = FontFamily.Monospace, maxLines = 1, overflow = TextOverflow.Ellipsis)
      }
    }
  }
}

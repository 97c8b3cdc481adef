/*
 * Renders a timeline screen's problem list from a TimelineUiState: a single message when
 * state.problems is empty, otherwise a scrolling column with one bordered row per problem. Each
 * row shows a fixed label, the problem's message and a button. Pressing the button hands that
 * row's problem object back through onLocate, so the caller decides what locating means. Labels
 * and messages come from timelineText lookups, colors from LocalHubColors and sizes from
 * HubTokens.
 */
package com.talvifen.hub.ui.screens.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvifen.hub.ui.components.HubButton
import com.talvifen.hub.ui.components.HubButtonVariant
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors

/**
 * Holds no state of its own and only reads the state argument, so the list changes only when the
 * caller passes a new TimelineUiState.
 */
@Composable
fun TimelineProblems(
    state: TimelineUiState,
    onLocate: (TimelineProblem) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read once from the composition local so that both the empty branch and the list branch use
    // the same palette.
    val colors = LocalHubColors.current

    // An empty list shows a message here instead of composing a LazyColumn with no items.
    if (state.problems.isEmpty()) {
        // Empty state
        Box(
            modifier = modifier
                .fillMaxSize()
                .padding(HubTokens.SpaceSemantic.betweenGroups.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                text = timelineText("ProblemsList.kc6a3bef5"),
                color = colors.textSecondary,
                fontSize = HubTokens.Font.bodySize.sp,
            )
        }
        // Returning early keeps the LazyColumn below out of the composition when there are no
        // problems.
        return
    }

    // The caller's modifier goes on whichever root is shown, with fill and horizontal padding
    // added on top.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = HubTokens.SpaceSemantic.insideControlX.dp),
        verticalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp),
    ) {
        // The index only feeds the test tags, so the third row gets "problem-row-2" and
        // "problem-locate-2". These tags follow list position and move if the list is reordered,
        // while the button's callback captures the problem object itself. weight(1f) on the
        // message text gives it the leftover width, so the label and the button keep their natural
        // sizes.
        itemsIndexed(state.problems) { index, problem ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colors.surfaceSunken, RoundedCornerShape(HubTokens.Radius.card.dp))
                    .border(1.dp, colors.border, RoundedCornerShape(HubTokens.Radius.card.dp))
                    .padding(
                        horizontal = HubTokens.SpaceSemantic.insideControlX.dp,
                        vertical = HubTokens.SpaceSemantic.betweenSameGroup.dp,
                    )
                    .testTag("problem-row-$index"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp),
            ) {
                // 错误标签
                Text(
                    text = timelineText("ProblemsList.kb859c7be"),
                    modifier = Modifier
                        .border(1.dp, colors.errorText, RoundedCornerShape(4.dp))
                        .padding(horizontal = 4.dp, vertical = 0.dp),
                    color = colors.errorText,
                    fontSize = HubTokens.Font.captionSize.sp,
                    fontWeight = FontWeight.SemiBold,
                )

                // 问题描述
                Text(
                    text = problem.message,
                    modifier = Modifier.weight(1f),
                    color = colors.text,
                    fontSize = HubTokens.Font.bodySize.sp,
                )

                // 定位按钮
                HubButton(
                    text = timelineText("ProblemsList.k84476c81"),
                    onClick = { onLocate(problem) },
                    modifier = Modifier.testTag("problem-locate-$index"),
                    variant = HubButtonVariant.Secondary,
                )
            }
        }
    }
}

package com.talvifen.hub.ui.screens.timeline

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.talvifen.hub.ui.design.HubTokens

/**
 * Detail panel for the selected segment: a summary column, the boundary
 * column and the adjacency column. With [stacked] the summary and boundary
 * columns share a row and the adjacency column sits below them; otherwise
 * all three columns fill the panel side by side.
 *
 * With no selected segment the panel shows [DetailsEmptyState] instead.
 *
 * [enabled] is passed on to every column.
 */
@Composable
fun TimelineDetails(
  state: TimelineUiState,
  enabled: Boolean,
  stacked: Boolean,
  onInsert: () -> Unit,
  onLoadPlan: () -> Unit,
  onRemoveRequest: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // False when the plan has no tracks or every track is empty; only the empty state reads it.
  val hasSegments = state.plan.tracks.any { it.segments.isNotEmpty() }
  val segment = state.selectedSegment()
  // Returning here keeps the tracks[selTrack] lookup below from running while nothing is selected.
  if (segment == null) {
    DetailsEmptyState(hasSegments, onInsert, onLoadPlan, modifier)
    return
  }

  val track = state.plan.tracks[state.selTrack]
  val selTrack = state.selTrack
  val selSegment = state.selSegment

  // Focus target for the boundary column's duration field.
  val requester = remember { FocusRequester() }
  // A positive `focusDurationTick` clears `durationByEnd`; focus is only
  // requested once the tick is positive and `durationByEnd` is false.
  LaunchedEffect(state.focusDurationTick) {
    // Only positive ticks act, so a tick of zero never touches durationByEnd.
    if (state.focusDurationTick > 0) state.durationByEnd = false
  }
  // Keyed on durationByEnd as well, so the request is retried after the first effect sets
  // durationByEnd to false.
  LaunchedEffect(state.focusDurationTick, state.durationByEnd) {
    if (state.focusDurationTick > 0 && !state.durationByEnd) {
      // requestFocus throws if the requester is not yet attached to a focusable node, so a failed
      // request is dropped here.
      runCatching { requester.requestFocus() }
    }
  }

  if (stacked) {
    Column(
      modifier = modifier.fillMaxWidth().padding(HubTokens.SpaceSemantic.insideControlX.dp),
      verticalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp),
        verticalAlignment = Alignment.Top,
      ) {
        // Summary and boundary split the row width equally.
        Box(
          modifier =
            Modifier.weight(1f)
              .testTag("details-col-summary"),
          contentAlignment = Alignment.TopStart,
        ) {
          TimelineDetailsSummary(state, selTrack, selSegment, track, enabled)
        }
        Box(
          modifier =
            Modifier.weight(1f)
              .testTag("details-col-boundary"),
          contentAlignment = Alignment.TopStart,
        ) {
          BoundaryColumn(state, selTrack, selSegment, enabled, requester)
        }
      }
      // No weight or width fill here, so the adjacency column takes its content width below the
      // row.
      Box(modifier = Modifier.testTag("details-col-adjacency"), contentAlignment = Alignment.TopStart) {
        AdjacencyColumn(state, selTrack, selSegment, enabled, onRemoveRequest)
      }
    }
  } else {
    Row(
      modifier =
        modifier
          .fillMaxSize()
          .padding(HubTokens.SpaceSemantic.insideControlX.dp),
      horizontalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenGroups.dp),
      verticalAlignment = Alignment.Top,
    ) {
      // Each of the three columns takes a third of the row width. The test tags match the stacked
      // layout, so a column is found by the same tag in either layout.
      Box(
        modifier =
          Modifier.weight(1f)
            .fillMaxHeight()
            .testTag("details-col-summary"),
        contentAlignment = Alignment.TopStart,
      ) {
        TimelineDetailsSummary(state, selTrack, selSegment, track, enabled)
      }
      Box(
        modifier =
          Modifier.weight(1f)
            .fillMaxHeight()
            .testTag("details-col-boundary"),
        contentAlignment = Alignment.TopStart,
      ) {
        BoundaryColumn(state, selTrack, selSegment, enabled, requester)
      }
      Box(
        modifier =
          Modifier.weight(1f)
            .fillMaxHeight()
            .testTag("details-col-adjacency"),
        contentAlignment = Alignment.TopStart,
      ) {
        AdjacencyColumn(state, selTrack, selSegment, enabled, onRemoveRequest)
      }
    }
  }
}

// ---------------------------------------------------------------------------
// Empty state — shown while no segment is selected: a primary "+ Add media"
// action and a secondary "Load demo media" action.
// ---------------------------------------------------------------------------
@Composable
private fun DetailsEmptyState(
  hasSegments: Boolean,
  onInsert: () -> Unit,
  onLoadPlan: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val p = MaterialTheme.colorScheme
  Column(
    modifier =
      modifier
        .fillMaxSize()
        .padding(HubTokens.SpaceSemantic.insideGroup.dp),
    verticalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenGroups.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    SmokePillButton(
      text = "+ Add media",
      accentFill = false,
      onClick = onInsert,
      testTag = "details-add-media",
    )

    // Secondary, dev-only action.
    SmokePillButton(
      text = "Load demo media",
      accentFill = false,
      active = false,
      onClick = onLoadPlan,
      leadingDotColor = p.onSurfaceVariant,
      testTag = "details-load-media",
      isDebugOrDev = true,
    )

    // The spacer has no size, but spacedBy still adds one betweenGroups gap before it, so the
    // column gains that gap only when segments exist.
    if (hasSegments) {
      Spacer(Modifier)
    }
  }
}

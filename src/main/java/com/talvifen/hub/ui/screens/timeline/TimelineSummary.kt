package com.talvifen.hub.ui.screens.timeline

import androidx.compose.runtime.Composable
import com.talvifen.hub.core.timeline.Track

/**
 * The summary slot: a [SummaryColumn] for segment [segmentIndex] of track [trackIndex],
 * keyed by the track's channel.
 */
@Composable
internal fun TimelineSummary(
    state: TimelineUiState,
    trackIndex: Int,
    segmentIndex: Int,
    track: Track,
    enabled: Boolean,
) = SummaryColumn(state, trackIndex, segmentIndex, track.channelId, enabled)

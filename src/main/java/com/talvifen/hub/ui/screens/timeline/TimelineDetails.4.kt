package com.talvifen.hub.ui.screens.timeline

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvifen.hub.core.timeline.Segment
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.localHubColors

@Composable
private fun BoundaryColumn(
    state: TimelineUiState,
    trackIndex: Int,
    segmentIndex: Int,
    enabled: Boolean,
    durationRequester: FocusRequester,
) {
    val colors = localHubColors.current
    // Direct indexing throws if either index is out of range, so callers must pass a segment that
    // exists in the current plan.
    val segment = state.plan.tracks[trackIndex].segments[segmentIndex]
    // Keyed on the indices only, so typed text survives recomposition (including partial input
    // such as "1." that does not parse) and resets when another segment is shown.
    val startText = remember(trackIndex, segmentIndex) { mutableStateOf(fmtSeconds2(segment.startTime)) }
    val durationText = remember(trackIndex, segmentIndex) {
        mutableStateOf(fmtSeconds2(segment.duration()))
    }
    val endText = remember(trackIndex, segmentIndex) { mutableStateOf(fmtSeconds2(segment.endTime)) }

    // Rewrite a field's text when the model value changes and the typed text no longer matches it.
    LaunchedEffect(segment.startTime) {
        // Only a differing parsed value triggers a rewrite, so text that already parses to the
        // model value, such as "1.5", is left as typed.
        if (readStartText(startText).toDoubleOrNull() != segment.startTime) {
            setStartText(startText, fmtSeconds2(segment.startTime))
        }
    }
    LaunchedEffect(segment.duration()) {
        if (readDurationText(durationText).toDoubleOrNull() != segment.duration()) {
            setDurationText(durationText, fmtSeconds2(segment.duration()))
        }
    }
    LaunchedEffect(segment.endTime) {
        if (readEndText(endText).toDoubleOrNull() != segment.endTime) {
            setEndText(endText, fmtSeconds2(segment.endTime))
        }
    }

    DetailsCard(
        title = timelineText("SegmentDetailsPanel.kb90609d0"),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().height(HubTokens.Control.buttonHeight.dp),
            horizontalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = timelineText("SegmentDetailsPanel.ke188ebca"),
                modifier = Modifier.width(48.dp),
                color = colors.textSecondary,
                fontSize = HubTokens.Font.captionSize.sp,
            )
            // The first segment's start cannot be edited here.
            TimelineNumberField(
                text = readStartText(startText),
                enabled = enabled && segmentIndex > 0,
                fieldKey = "details-start",
                onValueChange = { next ->
                    setStartText(startText, next)
                    next.toDoubleOrNull()?.let { value ->
                        state.beginFieldSession("start-$trackIndex-$segmentIndex")
                        // Only text that parses reaches the model; unparsable text stays local
                        // until commit rewrites it.
                        state.setSegmentStart(trackIndex, segmentIndex, value)
                    }
                },
                action = "s",
                onCommit = {
                    state.endFieldSession()
                    rewriteStart(state, trackIndex, segmentIndex, startText)
                },
                modifier = Modifier.weight(1f),
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth().height(HubTokens.Control.buttonHeight.dp),
            horizontalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Toggling swaps which field is shown; both fields take the same durationRequester, so
            // either one can receive that focus request.
            CheckableChip(
                label = timelineText("SegmentDetailsPanel.k2298a861"),
                checked = state.durationByEnd,
                enabled = enabled,
                tag = "details-by-end",
                onToggle = { state.durationByEnd = !state.durationByEnd },
            )
            if (state.durationByEnd) {
                TimelineNumberField(
                    text = readEndText(endText),
                    enabled = enabled,
                    fieldKey = "details-end",
                    focusRequester = durationRequester,
                    onValueChange = { next ->
                        setEndText(endText, next)
                        next.toDoubleOrNull()?.let { value ->
                            state.beginFieldSession("end-$trackIndex-$segmentIndex")
                            state.setSegmentEnd(trackIndex, segmentIndex, value)
                        }
                    },
                    action = "s",
                    onCommit = {
                        state.endFieldSession()
                        rewriteEnd(state, trackIndex, segmentIndex, endText)
                    },
                    modifier = Modifier.weight(1f),
                )
            } else {
                TimelineNumberField(
                    text = readDurationText(durationText),
                    enabled = enabled,
                    fieldKey = "details-duration",
                    focusRequester = durationRequester,
                    onValueChange = { next ->
                        setDurationText(durationText, next)
                        next.toDoubleOrNull()?.let { value ->
                            state.beginFieldSession("duration-$trackIndex-$segmentIndex")
                            // The session key names the field and the segment, so edits to
                            // different fields or segments open different sessions.
                            state.setSegmentDuration(trackIndex, segmentIndex, value)
                        }
                    },
                    action = "s",
                    onCommit = {
                        state.endFieldSession()
                        rewriteDuration(state, trackIndex, segmentIndex, durationText)
                    },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

private fun readStartText(state: MutableState<String>): String {
    return state.value
}

private fun readDurationText(state: MutableState<String>): String {
    return state.value
}

private fun readEndText(state: MutableState<String>): String {
    return state.value
}

/**
 * Returns null instead of throwing when either index no longer points at a segment.
 */
private fun modelSegment(
    state: TimelineUiState,
    trackIndex: Int,
    segmentIndex: Int,
): Segment? = state.plan.tracks.getOrNull(trackIndex)?.segments?.getOrNull(segmentIndex)

/**
 * Called on commit to replace whatever was typed with the model's formatted value; a missing
 * segment yields 0.0.
 */
private fun rewriteStart(
    state: TimelineUiState,
    trackIndex: Int,
    segmentIndex: Int,
    text: MutableState<String>,
) {
    setStartText(text, fmtSeconds2(modelSegment(state, trackIndex, segmentIndex)?.startTime ?: 0.0))
}

private fun rewriteDuration(
    state: TimelineUiState,
    trackIndex: Int,
    segmentIndex: Int,
    text: MutableState<String>,
) {
    // Reads the duration back from the model, so the text reflects the value the model stored
    // rather than the typed one.
    setDurationText(text, fmtSeconds2(modelSegment(state, trackIndex, segmentIndex)?.duration() ?: 0.0))
}

private fun rewriteEnd(
    state: TimelineUiState,
    trackIndex: Int,
    segmentIndex: Int,
    text: MutableState<String>,
) {
    setEndText(text, fmtSeconds2(modelSegment(state, trackIndex, segmentIndex)?.endTime ?: 0.0))
}

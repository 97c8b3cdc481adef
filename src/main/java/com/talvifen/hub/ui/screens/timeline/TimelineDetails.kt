/*
 * Renders the detail panel for the segment selected in a TimelineUiState, or an empty-state prompt
 * when nothing is selected. TimelineDetails reads the selection once and hands the same state
 * object and indexes to each card, arranged either stacked or side by side. Each card reads the
 * segment straight from state.plan and writes back only through state setters such as
 * setSegmentStart or setSegmentNote. Every model write is preceded by beginFieldSession, and
 * endFieldSession is called when the field loses focus. The boundary card keeps its own text
 * buffers, so a half-typed number survives recomposition until it parses. A focus tick on the
 * state is turned into a focus request on the duration field through a FocusRequester that
 * TimelineDetails owns.
 */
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
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.talvifen.hub.ui.design.LocalHubColors
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import com.talvifen.hub.core.timeline.Segment
import com.talvifen.hub.ui.design.HubFonts
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.talvifen.hub.ui.components.hubFocusRing
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.font.FontFamily
import com.talvifen.hub.ui.components.HubButton
import com.talvifen.hub.ui.components.HubButtonVariant
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType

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
  // True when any track holds at least one segment; the empty state uses it to tell "nothing
  // selected" apart from "plan is empty".
  val hasSegments = state.plan.tracks.any { it.segments.isNotEmpty() }
  // A null result is the only thing that routes the panel to the empty state.
  val segment = state.selectedSegment()
  // Last focus tick already acted on; kept above the early return so it survives deselection.
  val handledFocusTick = remember { mutableStateOf(0) }
  if (segment == null) {
    DetailsEmptyState(hasSegments, onInsert, onLoadPlan, modifier)
    // The early return skips every remember below it, so the requester and the focus effects exist
    // only while a segment is selected.
    return
  }

  // The track is indexed without a bounds check, on the precondition that selTrack is in range
  // whenever selectedSegment() returned a segment.
  val track = state.plan.tracks[state.selTrack]
  // The indexes are copied once so every column in this composition receives the same pair.
  val selTrack = state.selTrack
  val selSegment = state.selSegment

  // Focus target for the boundary column's duration field.
  val requester = remember { FocusRequester() }
  // A positive `focusDurationTick` clears `durationByEnd`; focus is only
  // requested once the tick is positive and `durationByEnd` is false.
  LaunchedEffect(state.focusDurationTick) {
    // A new positive tick forces the boundary column into duration mode, because the requester is
    // attached to whichever of the end or duration fields is showing. Focus must land on the
    // duration field.
    if (state.focusDurationTick > 0 && state.focusDurationTick != handledFocusTick.value) {
      state.durationByEnd = false
    }
  }
  // Keyed on durationByEnd too, so it runs again right after the effect above flips the mode.
  // Example: tick 0→1 while in end mode. The first pass skips because durationByEnd is still true,
  // and the rerun with false takes focus.
  LaunchedEffect(state.focusDurationTick, state.durationByEnd) {
    if (
      state.focusDurationTick > 0 &&
        state.focusDurationTick != handledFocusTick.value &&
        !state.durationByEnd
    ) {
      // Recording the tick before requesting focus means later recompositions with the same tick
      // never pull focus back, even if the request below fails.
      handledFocusTick.value = state.focusDurationTick
      // requestFocus throws when the requester is not yet attached to a composed node; runCatching
      // drops that case, and the tick still counts as handled.
      runCatching { requester.requestFocus() }
    }
  }

  // Stacked layout puts summary and boundary side by side in a row and gives adjacency its own
  // line below.
  if (stacked) {
    Column(
      modifier = modifier.fillMaxWidth().padding(HubTokens.SpaceSemantic.insideControlX.dp),
      verticalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      // Both boxes carry weight 1f, so summary and boundary split the row width equally whatever
      // their content.
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp),
        verticalAlignment = Alignment.Top,
      ) {
        Box(
          modifier =
            Modifier.weight(1f)
              .testTag("details-col-summary"),
          contentAlignment = Alignment.TopStart,
        ) {
          TimelineSummary(state, selTrack, selSegment, track, enabled)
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
      // The adjacency box has no weight; its width comes from the card inside, which fills the
      // available width.
      Box(modifier = Modifier.testTag("details-col-adjacency"), contentAlignment = Alignment.TopStart) {
        // The test tags match those in the side-by-side branch, so tests find each column in
        // either layout.
        AdjacencyColumn(state, selTrack, selSegment, enabled, onRemoveRequest)
      }
    }
  } else {
    // Side-by-side layout: three equal-weight columns, each stretched to the panel height, spaced
    // by betweenGroups rather than betweenSameGroup.
    Row(
      modifier =
        modifier
          .fillMaxSize()
          .padding(HubTokens.SpaceSemantic.insideControlX.dp),
      horizontalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenGroups.dp),
      verticalAlignment = Alignment.Top,
    ) {
      Box(
        modifier =
          Modifier.weight(1f)
            .fillMaxHeight()
            .testTag("details-col-summary"),
        contentAlignment = Alignment.TopStart,
      ) {
        TimelineSummary(state, selTrack, selSegment, track, enabled)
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

/** Карточка с рамкой: шапка с заголовком и необязательным trailing-элементом, ниже — содержимое. */
@Composable
private fun DetailsCard(
    title: String,
    modifier: Modifier = Modifier,
    trailingHeight: Dp = 20.dp,
    trailing: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // Colours come from the composition local, so the card follows whatever LocalHubColors
    // provides at the call site.
    val colors = LocalHubColors.current
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.surface, RoundedCornerShape(HubTokens.Radius.card.dp))
            .border(1.dp, colors.border, RoundedCornerShape(HubTokens.Radius.card.dp))
            .padding(4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Шапка: заголовок + trailing справа, по центру по вертикали
        Row(
            modifier = Modifier.fillMaxWidth().height(trailingHeight),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f on the title takes all leftover width, which pushes the trailing slot to
            // the end of the header.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = colors.text,
                fontSize = HubTokens.Font.sectionTitleSize.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // With no trailing content the header still keeps trailingHeight, so cards with and
            // without a trailing element line up.
            trailing?.invoke()
        }
        // Content is placed under the header inside the same column, so it shares the 2 dp spacing
        // and the 4 dp inner padding.
        content()
    }
}

// Details card for the chosen segment: on/off toggle with status dot, its duration and a caption.
@Composable
internal fun SummaryColumn(
    state: TimelineUiState,
    trackIndex: Int,
    segmentIndex: Int,
    channelId: String,
    enabled: Boolean,
) {
    val colors = LocalHubColors.current
    // Indexes without bounds checks, so the caller must pass indexes of an existing segment.
    val segment = state.plan.tracks[trackIndex].segments[segmentIndex]

    DetailsCard(
        title = timelineText("SegmentDetailsPanel.k46d4c1b4"),
        trailing = {
            Text(
                text = channelId,
                color = colors.text,
                fontSize = HubTokens.Font.bodySize.sp,
                fontWeight = FontWeight.SemiBold,
            )
        },
        content = {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(HubTokens.Control.buttonHeight.dp),
                horizontalArrangement =
                    Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The toggle holds no state of its own: it reports the flipped value,
                // setSegmentState writes it, and the next composition reads it back through
                // segment.state.
                CompactToggle(
                    checked = segment.state == Segment.State.On,
                    enabled = enabled,
                    onCheckedChange = { state.setSegmentState(trackIndex, segmentIndex, it) },
                    modifier = Modifier.testTag("details-toggle"),
                )
                // The dot and the label below both follow segment.state, using the border colour
                // of the matching timeline state.
                Box(
                    Modifier
                        .size(TimelineLayout.statusDot)
                        .background(
                            if (segment.state == Segment.State.On) {
                                colors.timelineOnBorder
                            } else {
                                colors.timelineOffBorder
                            },
                            CircleShape,
                        ),
                )
                // The same two text keys label neighbour states in AdjacencyRow.
                val s =
                    if (segment.state == Segment.State.On) {
                        timelineText("SegmentDetailsPanel.kb30e3f20")
                    } else {
                        timelineText("SegmentDetailsPanel.k523c0c21")
                    }
                Text(text = s, color = colors.text, fontSize = HubTokens.Font.bodySize.sp)
            }
            Text(
                text = fmtSeconds1(segment.duration()),
                color = colors.text,
                fontSize = HubTokens.Font.pageTitleSize.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = HubFonts.mono,
            )
            Text(
                text = timelineText("SegmentDetailsPanel.k29d0552d"),
                color = colors.textSecondary,
                fontSize = HubTokens.Font.captionSize.sp,
            )
        },
    )
}

/**
 * Edits start time, plus either duration or end time, through three text buffers keyed on the
 * selected track and segment. Typed text lives in the buffer, and only text that parses as a
 * Double is pushed to the model. When a field loses focus its buffer is reformatted from the model
 * with fmtSeconds2. Effects keyed on the model values rewrite a buffer only when the model moved
 * away from what the buffer says.
 */
@Composable
private fun BoundaryColumn(
    state: TimelineUiState,
    trackIndex: Int,
    segmentIndex: Int,
    enabled: Boolean,
    durationRequester: FocusRequester,
) {
    val colors = LocalHubColors.current
    // Read straight from the plan on every composition, so changes made elsewhere reach the
    // effects below.
    val segment = state.plan.tracks[trackIndex].segments[segmentIndex]
    // Keyed on both indexes: selecting another segment discards any half-typed text and seeds the
    // buffer from the new segment.
    val startText = remember(trackIndex, segmentIndex) { mutableStateOf(fmtSeconds2(segment.startTime)) }
    val durationText = remember(trackIndex, segmentIndex) {
        mutableStateOf(fmtSeconds2(segment.duration()))
    }
    val endText = remember(trackIndex, segmentIndex) { mutableStateOf(fmtSeconds2(segment.endTime)) }

    // Rewrite a field's text when the model value changes and the typed text no longer matches it.
    LaunchedEffect(segment.startTime) {
        // Comparing the parsed text, not the strings, keeps equivalent typing. "1.50" against a
        // model value of 1.5 compares equal and is left alone, while "1." or "abc" against a
        // changed value is replaced.
        if (readStartText(startText).toDoubleOrNull() != segment.startTime) {
            setStartText(startText, fmtSeconds2(segment.startTime))
        }
    }
    // duration() is derived, so editing start or end changes this key. The duration buffer then
    // refreshes while the field being typed in keeps its text.
    LaunchedEffect(segment.duration()) {
        if (readDurationText(durationText).toDoubleOrNull() != segment.duration()) {
            setDurationText(durationText, fmtSeconds2(segment.duration()))
        }
    }
    // Same rule for end time, which changes when start or duration is edited.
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
            // The start field is disabled for the first segment of a track (segmentIndex 0), so
            // that segment's start can't be edited here.
            TimelineNumberField(
                value = readStartText(startText),
                enabled = enabled && segmentIndex > 0,
                tag = "details-start",
                onValueChange = { next ->
                    setStartText(startText, next)
                    next.toDoubleOrNull()?.let { value ->
                        state.beginFieldSession("start-$trackIndex-$segmentIndex")
                        // Only a text that parses reaches the model. Each write is preceded by
                        // beginFieldSession with a key such as "start-0-2", and onDone ends the
                        // session when focus leaves the field.
                        state.setSegmentStart(trackIndex, segmentIndex, value)
                    }
                },
                suffix = "s",
                onDone = {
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
            // The chip only flips durationByEnd; the branch below swaps the second field between
            // end time and duration accordingly.
            CheckableChip(
                label = timelineText("SegmentDetailsPanel.k2298a861"),
                checked = state.durationByEnd,
                enabled = enabled,
                testTag = "details-by-end",
                onClick = { state.durationByEnd = !state.durationByEnd },
            )
            // Both branches attach durationRequester, which is why the focus effect in
            // TimelineDetails waits for durationByEnd to be false.
            if (state.durationByEnd) {
                TimelineNumberField(
                    value = readEndText(endText),
                    enabled = enabled,
                    tag = "details-end",
                    focusRequester = durationRequester,
                    onValueChange = { next ->
                        setEndText(endText, next)
                        next.toDoubleOrNull()?.let { value ->
                            state.beginFieldSession("end-$trackIndex-$segmentIndex")
                            // Writes an absolute end time; how it is clamped or ordered against
                            // neighbours is left to setSegmentEnd.
                            state.setSegmentEnd(trackIndex, segmentIndex, value)
                        }
                    },
                    suffix = "s",
                    onDone = {
                        state.endFieldSession()
                        rewriteEnd(state, trackIndex, segmentIndex, endText)
                    },
                    modifier = Modifier.weight(1f),
                )
            } else {
                TimelineNumberField(
                    value = readDurationText(durationText),
                    enabled = enabled,
                    tag = "details-duration",
                    focusRequester = durationRequester,
                    onValueChange = { next ->
                        setDurationText(durationText, next)
                        next.toDoubleOrNull()?.let { value ->
                            state.beginFieldSession("duration-$trackIndex-$segmentIndex")
                            // Writes a length rather than an end time, under its own session key
                            // "duration-<track>-<segment>".
                            state.setSegmentDuration(trackIndex, segmentIndex, value)
                        }
                    },
                    suffix = "s",
                    onDone = {
                        state.endFieldSession()
                        rewriteDuration(state, trackIndex, segmentIndex, durationText)
                    },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * These accessors and the setters below read or write the buffer's value and add no logic of their
 * own.
 */
private fun readStartText(state: MutableState<String>): String {
    return state.value
}

private fun readDurationText(state: MutableState<String>): String {
    return state.value
}

private fun readEndText(state: MutableState<String>): String {
    return state.value
}

private fun setStartText(state: MutableState<String>, text: String) { state.value = text }
private fun setDurationText(state: MutableState<String>, text: String) { state.value = text }
private fun setEndText(state: MutableState<String>, text: String) { state.value = text }

/**
 * Unlike direct indexing above, returns null instead of throwing when the track or segment index
 * is out of range, for example after the segment was removed while its field still had focus.
 */
private fun modelSegment(
    state: TimelineUiState,
    trackIndex: Int,
    segmentIndex: Int,
): Segment? = state.plan.tracks.getOrNull(trackIndex)?.segments?.getOrNull(segmentIndex)

private fun rewriteStart(
    state: TimelineUiState,
    trackIndex: Int,
    segmentIndex: Int,
    text: MutableState<String>,
) {
    // Runs on focus loss, so the buffer ends up in the canonical fmtSeconds2 form of the model
    // value. If the segment is gone, the fallback 0.0 is formatted instead.
    setStartText(text, fmtSeconds2(modelSegment(state, trackIndex, segmentIndex)?.startTime ?: 0.0))
}

private fun rewriteDuration(
    state: TimelineUiState,
    trackIndex: Int,
    segmentIndex: Int,
    text: MutableState<String>,
) {
    // Reads duration() again rather than the typed value, so a value the model adjusted is what
    // the field ends up showing.
    setDurationText(text, fmtSeconds2(modelSegment(state, trackIndex, segmentIndex)?.duration() ?: 0.0))
}

private fun rewriteEnd(
    state: TimelineUiState,
    trackIndex: Int,
    segmentIndex: Int,
    text: MutableState<String>,
) {
    // Same pattern for end time, with the same 0.0 fallback when the segment no longer exists.
    setEndText(text, fmtSeconds2(modelSegment(state, trackIndex, segmentIndex)?.endTime ?: 0.0))
}

// Draws the previous and next segment rows, the note field and the more-actions menu.
@Composable
private fun AdjacencyColumn(
    state: TimelineUiState,
    trackIndex: Int,
    segmentIndex: Int,
    enabled: Boolean,
    onRemoveRequest: () -> Unit,
) {
    val colors = LocalHubColors.current
    // The track is indexed directly; only the neighbour lookups below tolerate the ends of the
    // list.
    val segments = state.plan.tracks[trackIndex].segments
    // getOrNull yields null at the ends. For segmentIndex 0, previous is null and its row is drawn
    // disabled with a dash.
    val previous = segments.getOrNull(segmentIndex - 1)
    val next = segments.getOrNull(segmentIndex + 1)
    // Not keyed on the indexes, so an open menu stays open if the selection changes while it is
    // showing.
    var moreOpen by remember { mutableStateOf(false) }
    // Keyed on both indexes, so switching segments reseeds the note from the model, while typing
    // keeps the local text authoritative.
    var noteText by remember(trackIndex, segmentIndex) { mutableStateOf(segments[segmentIndex].note) }
    DetailsCard(
        title = timelineText("SegmentDetailsPanel.k46e2090d"),
        trailingHeight = HubTokens.Control.buttonHeight.dp,
        trailing = {
            Box {
                // Opening the menu is local UI state only; the remove action itself is delegated
                // to the caller.
                Box(
                    modifier = Modifier
                        .height(HubTokens.Control.buttonHeight.dp)
                        .widthIn(min = HubTokens.Control.hitAreaMin.dp)
                        .hubFocusRing()
                        .clickable(enabled = enabled) { moreOpen = true }
                        .padding(horizontal = HubTokens.SpaceSemantic.betweenSameGroup.dp)
                        .testTag("details-more"),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        timelineText("SegmentDetailsPanel.k9b0c6c78"),
                        color = colors.textSecondary,
                        fontSize = HubTokens.Font.captionSize.sp,
                    )
                }
                // Placed in the same Box as the trigger, so the menu is anchored to the "more"
                // button.
                DropdownMenu(expanded = moreOpen, onDismissRequest = { moreOpen = false }) {
                    // The menu is closed before onRemoveRequest runs, so it does not stay expanded
                    // over whatever the caller shows next.
                    DropdownMenuItem(
                        text = { Text("Remove") },
                        onClick = {
                            moreOpen = false
                            onRemoveRequest()
                        },
                    )
                }
            }
        },
        content = {
            AdjacencyRow(
                label = timelineText("SegmentDetailsPanel.kc3bfc086"),
                neighbour = previous,
                enabled = enabled,
                customTag = "detail-prev",
            ) { if (previous != null) state.selectSegment(trackIndex, segmentIndex - 1) }
            AdjacencyRow(
                label = timelineText("SegmentDetailsPanel.kd128308d"),
                neighbour = next,
                enabled = enabled,
                customTag = "detail-next",
            ) { if (next != null) state.selectSegment(trackIndex, segmentIndex + 1) }
            Row(
                modifier = Modifier.fillMaxWidth().height(HubTokens.Control.buttonHeight.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp),
            ) {
                Text(
                    timelineText("SegmentDetailsPanel.k26670dda"),
                    color = colors.textSecondary,
                    fontSize = HubTokens.Font.captionSize.sp,
                    modifier = Modifier.width(48.dp),
                )
                // Every keystroke is written to the model unparsed, unlike the numeric fields. The
                // session is ended only when the note field loses focus.
                TimelineTextField(
                    value = noteText,
                    enabled = enabled,
                    tag = "details-note",
                    onValueChange = {
                        noteText = it
                        state.beginFieldSession("note-$trackIndex-$segmentIndex")
                        state.setSegmentNote(trackIndex, segmentIndex, it)
                    },
                    onFocusLost = { state.endFieldSession() },
                )
            }
        },
    )
}

// One adjacent segment: a state swatch followed by a single-line caption.
// Clicking is only enabled when a neighbour exists.
@Composable
private fun AdjacencyRow(
    label: String,
    neighbour: Segment?,
    enabled: Boolean,
    customTag: String,
    onSelect: () -> Unit
) {
    val c = LocalHubColors.current
    // Rows with no neighbour are not clickable even when enabled is true. When they are clickable,
    // onSelect moves the selection to that neighbour.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(HubTokens.Control.buttonHeight.dp)
            .clickable(enabled = enabled && neighbour != null, onClick = onSelect)
            .testTag(customTag),
        horizontalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .width(48.dp)
                .height(HubTokens.Control.buttonHeight.dp),
            contentAlignment = Alignment.Center
        ) {
            // A missing neighbour gets the sunken surface and plain border, so the swatch keeps
            // its size at the ends of the track.
            val fill = when (neighbour?.state) {
                Segment.State.On -> c.timelineOnFill
                Segment.State.Off -> c.timelineOffFill
                null -> c.surfaceSunken
            }
            val border = when (neighbour?.state) {
                Segment.State.On -> c.timelineOnBorder
                Segment.State.Off -> c.timelineOffBorder
                null -> c.border
            }
            Box(
                modifier = Modifier
                    .width(28.dp)
                    .height(8.dp)
                    .background(fill, RoundedCornerShape(4.dp))
                    .border(1.dp, border, RoundedCornerShape(4.dp))
            )
        }
        // The caption is built from the state label, a middle dot, the duration through
        // fmtSeconds1 and " s". With no neighbour it is a dash.
        val caption = if (neighbour == null) {
            "—"
        } else {
            val stateLabel = if (neighbour.state == Segment.State.On) {
                timelineText("SegmentDetailsPanel.kb30e3f20")
            } else {
                timelineText("SegmentDetailsPanel.k523c0c21")
            }
            "$stateLabel · ${fmtSeconds1(neighbour.duration())} s"
        }
        // The label is prepended and the text is kept to one ellipsised line, so long captions
        // never grow the row past buttonHeight.
        Text(
            text = "$label $caption",
            color = if (neighbour == null) c.textDisabled else c.textSecondary,
            fontSize = HubTokens.Font.captionSize.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * isSegment receives hasSegments from TimelineDetails and picks between two title and body pairs:
 * the plan has segments but none is selected, or the plan is empty.
 */
@Composable
private fun DetailsEmptyState(
  isSegment: Boolean,
  onInsert: () -> Unit,
  onLoad: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val colors = LocalHubColors.current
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
        // Both buttons are always shown and have no enabled flag, so they stay active whatever the
        // panel's enabled state.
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

@Composable
private fun DetailLines(values: List<Pair<String, String>>) {
  val colors = LocalHubColors.current
  Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
    values.forEach { (label, value) ->
      Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = colors.textSecondary, fontSize = HubTokens.Font.captionSize.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(value, color = colors.text, fontSize = HubTokens.Font.captionSize.sp, fontFamily = FontFamily.Monospace, maxLines = 1, overflow = TextOverflow.Ellipsis)
      }
    }
  }
}

// Compact toggle: a pill-shaped track with a sliding dot that reflects the checked state.
@Composable
fun CompactToggle(
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalHubColors.current
    // The clickable box is the larger hit size, while the visible track inside is smaller. A click
    // reports !checked and leaves the state to the caller.
    Box(
        modifier =
            modifier
                .size(TimelineLayout.toggleHitWidth, TimelineLayout.toggleHitHeight)
                .hubFocusRing(RoundedCornerShape(HubTokens.Radius.pill.dp))
                .clickable(enabled = enabled) { onCheckedChange(!checked) },
        contentAlignment = Alignment.Center,
    ) {
        // The corner radius is half the track height, which makes the track a pill. The
        // arrangement below moves the dot to the end when checked.
        Row(
            modifier =
                Modifier
                    .width(TimelineLayout.toggleTrackWidth)
                    .height(TimelineLayout.toggleTrackHeight)
                    .background(
                        if (checked) colors.accent else colors.surfaceSunken,
                        RoundedCornerShape(TimelineLayout.toggleTrackHeight / 2f),
                    )
                    .border(
                        1.dp,
                        if (checked) colors.accent else colors.border,
                        RoundedCornerShape(TimelineLayout.toggleTrackHeight / 2f),
                    )
                    .padding(3.dp),
            horizontalArrangement = if (checked) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The dot is a fixed 16 dp, so the track size, minus the 3 dp padding on each side,
            // must leave room for it.
            Box(
                modifier =
                    Modifier
                        .size(16.dp)
                        .background(
                            if (checked) colors.primaryText else colors.border,
                            CircleShape,
                        ),
            )
        }
    }
}

@Composable
private fun CheckableChip(
    label: String,
    checked: Boolean,
    enabled: Boolean,
    testTag: String,
    onClick: () -> Unit
) {
    val colors = LocalHubColors.current
    // Stateless: checked changes only the colours, and onClick must toggle whatever value the
    // caller passes back in.
    Box(
        modifier = Modifier
            .height(HubTokens.Control.buttonHeight.dp)
            .background(
                if (checked) colors.accentSoft else Color.Transparent,
                RoundedCornerShape(HubTokens.Radius.control.dp)
            )
            .border(
                1.dp,
                if (checked) colors.accent else colors.border,
                RoundedCornerShape(HubTokens.Radius.control.dp)
            )
            .hubFocusRing()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = HubTokens.SpaceSemantic.insideControlX.dp)
            .testTag(testTag),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            color = if (checked) colors.accent else colors.text,
            fontSize = HubTokens.Font.captionSize.sp
        )
    }
}

@Composable
fun TimelineNumberField(
    value: String,
    enabled: Boolean,
    tag: String,
    suffix: String,
    onValueChange: (String) -> Unit,
    onDone: () -> Unit = {},
    focusRequester: FocusRequester? = null,
    modifier: Modifier = Modifier
) {
    val colors = LocalHubColors.current
    Row(
        modifier = modifier.height(HubTokens.Control.buttonHeight.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // onDone is wired to focus loss, not to an IME action, so it runs whenever the field stops
        // being focused.
        TimelineTextField(
            value = value,
            enabled = enabled,
            tag = tag,
            onValueChange = onValueChange,
            onFocusLost = onDone,
            requester = focusRequester,
            numeric = true,
            modifier = Modifier.weight(1f)
        )
        // An empty suffix leaves out the Text, so the field alone fills the row.
        if (suffix.isNotEmpty()) {
            Text(
                text = suffix,
                color = colors.textSecondary,
                fontSize = HubTokens.Font.captionSize.sp
            )
        }
    }
}

// Single-line field; numeric mode switches to a mono font and a decimal keyboard.
// onFocusLost fires whenever the field reports it is not focused.
@Composable
fun TimelineTextField(
    value: String,
    enabled: Boolean,
    tag: String,
    onValueChange: (String) -> Unit,
    onFocusLost: () -> Unit = {},
    requester: FocusRequester? = null,
    numeric: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val colors = LocalHubColors.current
    val shape = RoundedCornerShape(HubTokens.Radius.control.dp)
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        enabled = enabled,
        singleLine = true,
        textStyle = TextStyle(
            color = if (enabled) colors.text else colors.textDisabled,
            fontSize = HubTokens.Font.bodySize.sp,
            fontFamily = if (numeric) HubFonts.mono else HubFonts.display,
        ),
        cursorBrush = SolidColor(colors.accent),
        keyboardOptions = KeyboardOptions(keyboardType = if (numeric) KeyboardType.Decimal else KeyboardType.Text),
        modifier = modifier
            .height(HubTokens.Control.inputHeight.dp)
            .background(colors.surface, shape)
            .border(1.dp, if (enabled) colors.border else colors.border.copy(alpha = 0.5f), shape)
            .padding(horizontal = HubTokens.SpaceSemantic.betweenSameGroup.dp, vertical = 0.dp)
            .onFocusChanged { if (!it.isFocused) onFocusLost() }
            .hubFocusRing()
            .testTag(tag)
            .let { baseModifier ->
                if (requester != null) baseModifier.focusRequester(requester) else baseModifier
            },
        decorationBox = { innerTextField ->
            Box(contentAlignment = Alignment.CenterStart) { innerTextField() }
        },
    )
}

/*
 * Renders the timeline workbench as a docked panel (TimelineWorkbench) or as a full-screen sheet
 * (TimelineSheet), both driven by a TimelineUiState and caller callbacks. Each puts a
 * WorkbenchStrip of tabs at the top, with a trailing control, and then hands the body to
 * WorkbenchContent, which picks the Details, Preview or Problems view from state.activeTab. Tab
 * selection is not stored here: a tap calls onTabSelected, and the caller must update activeTab
 * before the strip and body follow. The panel switches between two fixed heights based on
 * state.workbenchExpanded. The sheet draws nothing unless state.sheetTab is non-null.
 */
package com.talvifen.hub.ui.screens.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvifen.hub.ui.components.HubButton
import com.talvifen.hub.ui.components.HubButtonVariant
import com.talvifen.hub.ui.components.HubScrollEdgeFade
import com.talvifen.hub.ui.components.hubFocusRing
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors
import com.talvifen.hub.ui.shell.WindowEnvelope
import com.talvifen.hub.ui.shell.LocalWindowEnvelope

/**
 * Docked panel whose height is either the collapsed token, which fits just the strip, or the
 * expanded token. The body is composed only while expanded, so the collapsed panel builds nothing
 * below the tabs.
 */
@Composable
fun TimelineWorkbench(
    state: TimelineUiState,
    editable: Boolean,
    onTabSelected: (TimelineTab) -> Unit,
    onCollapseToggle: () -> Unit,
    onInsert: () -> Unit,
    onLoadPlan: () -> Unit,
    onRemoveRequest: () -> Unit,
    onLocate: (TimelineProblem) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalHubColors.current

    // Read once so that the height, the toggle label and the content branch all use the same value
    // within one composition.
    val expanded = state.workbenchExpanded

    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(
                if (expanded) {
                    HubTokens.Timeline.workbenchExpanded.dp
                } else {
                    HubTokens.Timeline.workbenchCollapsed.dp
                },
            ).background(colors.surface)
            .testTag("timeline-workbench"),
    ) {
        // One-pixel top divider that separates the workbench from the content above it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(colors.border),
        )

        // The strip's trailing slot holds the collapse toggle. Its label switches between two
        // localized keys depending on whether the panel is expanded.
        WorkbenchStrip(
            state = state,
            onTabSelected = onTabSelected,
            content = {
                val label = if (expanded) {
                    timelineText("TimelinePage.k5d581564")
                } else {
                    timelineText("TimelinePage.kb0e24833")
                }

                Box(
                    modifier = Modifier
                        .height(HubTokens.Control.buttonHeight.dp)
                        .widthIn(min = HubTokens.Control.hitAreaMin.dp)
                        .hubFocusRing()
                        .clickable(onClick = onCollapseToggle)
                        .padding(
                            horizontal = HubTokens.SpaceSemantic.insideControlX.dp,
                        )
                        .testTag("workbench-collapse"),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        label,
                        color = colors.textSecondary,
                        fontSize = HubTokens.Font.captionSize.sp,
                    )
                }
            },
        )

        // The weight(1f) modifier lets the body fill whatever height remains under the strip and
        // the dividers inside the fixed expanded height.
        if (expanded) {
            WorkbenchContent(
                state = state,
                editable = editable,
                onInsert = onInsert,
                onLoadPlan = onLoadPlan,
                onRemoveRequest = onRemoveRequest,
                onLocate = onLocate,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Full-screen variant. The scrim Box and the surface Column are emitted as sibling children in
 * whatever layout calls this, so they overlap only if that layout stacks its children.
 */
@Composable
fun TimelineSheet(
    state: TimelineUiState,
    onClose: () -> Unit,
    onTabSelected: (TimelineTab) -> Unit,
    onInsert: () -> Unit,
    onLoadPlan: () -> Unit,
    onRemoveRequest: () -> Unit,
    onLocate: (TimelineProblem) -> Unit,
) {
    val colors = LocalHubColors.current

    // Only the nullness of sheetTab is checked here. The tab that is actually shown comes from
    // state.activeTab.
    if (state.sheetTab == null) return

    // Dims the content behind the sheet using the background colour at 55% alpha.
    Box(
        Modifier
            .fillMaxSize()
            .background(colors.background.copy(alpha = 0.55f))
            .testTag("timeline-sheet-scrim"),
    )
    Column(
        Modifier
            .fillMaxSize()
            .background(colors.surface)
            .testTag("timeline-sheet"),
    ) {
        // The trailing slot is a text-style close button that calls onClose. No collapse toggle is
        // offered here.
        WorkbenchStrip(
            state = state,
            onTabSelected = onTabSelected,
            content = {
                HubButton(
                    text = timelineText("PlanLibraryDrawer.k6c14bd7f"),
                    onClick = onClose,
                    modifier = Modifier.testTag("sheet-close"),
                    variant = HubButtonVariant.Text,
                    contentPadding = timelineButtonContentPadding,
                )
            },
        )

        // Defined once so both scroll branches compose the same call. Because editable is fixed to
        // true, the Details view always receives stacked = true in the sheet.
        val workbenchContent = @Composable {
            WorkbenchContent(
                state = state,
                editable = true,
                onInsert = onInsert,
                onLoadPlan = onLoadPlan,
                onRemoveRequest = onRemoveRequest,
                onLocate = onLocate,
            )
        }

        // The details tab scrolls as a whole; the other tabs manage their own scrolling.
        if (state.activeTab == TimelineTab.Details) {
            // With weight(1f), the scrolling column is bounded to the height left under the strip,
            // so verticalScroll has a finite viewport.
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(vertical = HubTokens.SpaceSemantic.betweenSameGroup.dp),
            ) {
                workbenchContent()
            }
        } else {
            Box(Modifier.weight(1f).fillMaxWidth()) {
                workbenchContent()
            }
        }
    }
}

@Composable
private fun WorkbenchContent(
    state: TimelineUiState,
    editable: Boolean,
    onInsert: () -> Unit,
    onLoadPlan: () -> Unit,
    onRemoveRequest: () -> Unit,
    onLocate: (TimelineProblem) -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(modifier.fillMaxSize()) {
        // Details gets enabled = !state.busy, which disables its actions while busy, and stacked =
        // editable. Preview and Problems receive only the state, plus onLocate for Problems.
        when (state.activeTab) {
            TimelineTab.Details -> TimelineDetails(
                state = state,
                enabled = !state.busy,
                stacked = editable,
                onInsert = onInsert,
                onLoadPlan = onLoadPlan,
                onRemoveRequest = onRemoveRequest,
                modifier = Modifier.fillMaxSize(),
            )

            TimelineTab.Preview -> TimelinePreview(state, Modifier.fillMaxSize())
            TimelineTab.Problems -> TimelineProblems(state, onLocate, Modifier.fillMaxSize())
        }
    }
}

/**
 * Always uses the collapsed height, so the strip looks the same in both panel states. It emits a
 * Row and then a divider as two siblings, which stack only inside a column-like caller.
 */
@Composable
fun WorkbenchStrip(
    state: TimelineUiState,
    onTabSelected: (TimelineTab) -> Unit,
    content: (@Composable () -> Unit)? = null,
) {
    val colors = LocalHubColors.current
    val windowEnvelope = LocalWindowEnvelope.current
    // In a compact window envelope, both the edge padding and the per-tab padding shrink to 4dp so
    // more tabs fit across.
    val compact = windowEnvelope == WindowEnvelope.COMPACT
    val startPadding = if (compact) 4.dp else HubTokens.SpaceSemantic.insideControlX.dp
    val itemSpacing = if (compact) 4.dp else HubTokens.SpaceSemantic.insideControlX.dp

    // With no events the label has no count. Otherwise the count is formatted into a template; for
    // example, 3 events pass "3" to formatTimeline.
    val previewLabel = if (state.previewEvents.isEmpty()) {
        timelineText("TimelinePage.ka84b1496")
    } else {
        formatTimeline("TimelinePage.kce5aba39", state.previewEvents.size.toString())
    }

    val problemsLabel = if (state.problems.isEmpty()) {
        timelineText("TimelinePage.k711d9088")
    } else {
        formatTimeline("TimelinePage.kb5108ca3", state.problems.size.toString())
    }

    val tabs = listOf(
        TimelineTab.Details to timelineText("TimelinePage.k6e5d0d5d"),
        TimelineTab.Preview to previewLabel,
        TimelineTab.Problems to problemsLabel,
    )

    // indexOfFirst returns -1 when activeTab is not in the list, and coerceAtLeast turns that into
    // 0, so scrolling targets the first tab. With this list, Problems maps to 2.
    val selectedIndex = tabs
        .indexOfFirst { it.first == state.activeTab }
        .coerceAtLeast(0)

    val listState = rememberLazyListState()

    // Keep the active tab scrolled into view when it changes.
    LaunchedEffect(selectedIndex) {
        listState.animateScrollToItem(selectedIndex)
    }

    Row(
        Modifier
            .fillMaxWidth()
            .height(HubTokens.Timeline.workbenchCollapsed.dp)
            .background(colors.surface)
            .testTag("workbench-tabs"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The weighted box is measured after the unweighted trailing content, so the tabs get all
        // the width the trailing control leaves free.
        Box(
            Modifier
                .weight(1f)
                .fillMaxHeight(),
        ) {
            LazyRow(
                state = listState,
                contentPadding = PaddingValues(horizontal = startPadding),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Items are keyed by the tab enum, so each item keeps its identity while the
                // Preview and Problems labels change with their counts.
                items(
                    tabs,
                    key = { it.first },
                ) { item ->
                    val (tab, label) = item

                    // The test tag comes from the lowercase enum name; for example, Problems
                    // becomes "workbench-tab-problems".
                    WorkbenchTab(
                        label = label,
                        selected = state.activeTab == tab,
                        tag = "workbench-tab-${tab.name.lowercase()}",
                        horizontalPadding = itemSpacing,
                        onClick = { onTabSelected(tab) },
                    )
                }
            }

            // Overlays the list via matchParentSize. It shows a fade only on an edge where more
            // tabs can scroll into view, and reads the scroll state on each recomposition.
            HubScrollEdgeFade(
                hasStart = listState.canScrollBackward,
                hasEnd = listState.canScrollForward,
                horizontal = true,
                color = colors.surface,

                startTag = "workbench-fade-start",
                endTag = "workbench-fade-end",
                modifier = Modifier.matchParentSize(),
            )
        }

        // A null content leaves the strip with tabs only.
        content?.invoke()
    }

    // Bottom divider, emitted after the Row so it sits beneath the strip in the caller's column.
    Box(
        Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(colors.border),
    )
}

/**
 * The whole full-height column is the tap target. Selection is shown by an accent underline,
 * medium font weight and the primary text colour.
 */
@Composable
private fun WorkbenchTab(
    label: String,
    selected: Boolean,
    tag: String,
    horizontalPadding: Dp,
    onClick: () -> Unit,
) {
    val colors = LocalHubColors.current

    Column(
        modifier = Modifier
            .fillMaxHeight()
            .hubFocusRing()
            .clickable(onClick = onClick)
            .padding(horizontal = horizontalPadding)
            .drawBehind {
                // Underline the selected tab along its bottom edge.
                if (selected) {
                    val accent = colors.accent
                    // The stroke is 2dp wide and centred 1dp above the bottom, so it covers
                    // exactly the last 2dp of the tab and sits flush with the edge without being
                    // clipped.
                    drawLine(
                        color = accent,
                        start = Offset(0f, size.height - 1.dp.toPx()),
                        end = Offset(
                            size.width,
                            size.height - 1.dp.toPx(),
                        ),
                        strokeWidth = 2.dp.toPx(),
                    )
                }
            }
            .testTag(tag),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Unselected tabs use the secondary text colour and normal weight, so they recede next to
        // the selected one.
        Text(
            label,
            fontSize = HubTokens.Font.bodySize.sp,
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
            color = if (selected) {
                colors.text
            } else {
                colors.textSecondary
            },
        )
    }
}

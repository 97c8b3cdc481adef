/*
 * Shows a side drawer for choosing a timeline plan, built-in or user-saved, picking the target
 * channels and applying it, with a shortcut to reapply the most recent plan. Plans are named by
 * string keys with a "builtin:" or "user:" prefix; builtInPlanKey and userPlanKey build them, and
 * planKeyToBuiltIn maps them back. TimelinePlanDrawer wraps DrawerContent, which holds the
 * selection state: the chosen key and a set of channel indices. Card and row taps write that state
 * through a local select helper, the chips toggle indices, and the apply button reads both to call
 * onApplyBuiltIn or onApplyUser. The remaining composables are stateless views driven by
 * parameters and callbacks.
 */
package com.talvifen.hub.ui.screens.timeline

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvifen.hub.core.timeline.Segment
import com.talvifen.hub.ui.components.HubButton
import com.talvifen.hub.ui.components.HubButtonVariant
import com.talvifen.hub.ui.components.hubFocusRing
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors

/**
 * The "builtin:" prefix keeps built-in keys apart from user keys, so a user plan cannot share a
 * key with a built-in entry even if the names match.
 */
fun builtInPlanKey(plan: BuiltInPlan): String = "builtin:${plan.name}"

/**
 * User keys carry the raw plan name after "user:"; DrawerContent and RecentRow get the name back
 * with removePrefix("user:").
 */
fun userPlanKey(name: String): String = "user:$name"

/**
 * Does a linear search over all entries and compares each built key with the given one. A null
 * key, a "user:" key or an unknown built-in name gives null, and callers take that as a user plan.
 */
fun planKeyToBuiltIn(key: String?): BuiltInPlan? =
    BuiltInPlan.entries.firstOrNull { builtInPlanKey(it) == key }

@Composable
fun TimelinePlanDrawer(
    online: Boolean,
    channelIds: List<String>,
    userPlanNames: List<String>,
    userPlanLoader: (String) -> List<Segment>,
    recentPlan: RecentPlan?,
    onClose: () -> Unit,
    onApplyBuiltIn: (BuiltInPlan, Set<Int>) -> Unit,
    onApplyUser: (String, Set<Int>, List<Segment>) -> Unit,
    onApplyRecent: () -> Unit,
    onSaveRequest: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalHubColors.current
    // Sizes the drawer to the token width and full height; TopStart alignment pins both children
    // to the left edge.
    Box(
        modifier = modifier
            .fillMaxHeight()
            .width(HubTokens.Timeline.drawerWidth.dp)
            .background(colors.surface)
            .testTag("timeline-drawer"),
        contentAlignment = Alignment.TopStart,
    ) {
        // Draws a 1 dp full-height line in the border colour along the left edge as the drawer's
        // divider; DrawerContent is drawn on top of it but its padding leaves the line visible.
        androidx.compose.foundation.layout.Box(
            modifier = Modifier
                .width(1.dp)
                .fillMaxHeight()
                .background(colors.border),
        )
        // split is not passed, so this drawer always uses the stacked single-column layout.
        DrawerContent(
            online = online,
            channelIds = channelIds,
            userPlanNames = userPlanNames,
            userPlanLoader = userPlanLoader,
            recentPlan = recentPlan,
            onClose = onClose,
            onApplyBuiltIn = onApplyBuiltIn,
            onApplyUser = onApplyUser,
            onApplyRecent = onApplyRecent,
            onSaveRequest = onSaveRequest,
        )
    }
}

@Composable
fun DrawerContent(
    online: Boolean,
    channelIds: List<String>,
    userPlanNames: List<String>,
    userPlanLoader: (String) -> List<Segment>,
    recentPlan: RecentPlan?,
    onClose: () -> Unit,
    onApplyBuiltIn: (BuiltInPlan, Set<Int>) -> Unit,
    onApplyUser: (String, Set<Int>, List<Segment>) -> Unit,
    onApplyRecent: () -> Unit,
    onSaveRequest: () -> Unit,
    split: Boolean = false,
) {
    val colors = LocalHubColors.current
    // The selection lives only in this composition, so it is lost when the drawer leaves the
    // composition; it is not keyed on channelIds.
    var selectedKey by remember { mutableStateOf<String?>(null) }
    var selectedChannels by remember { mutableStateOf<Set<Int>>(setOf()) }

    // Selecting a plan resets the channels to all of them or just the first one.
    fun select(key: String, allChannels: Boolean) {
        selectedKey = key
        // Example with three channels: allChannels true gives {0, 1, 2}; false gives {0}. With no
        // channels the set is empty, so the apply button stays disabled.
        selectedChannels = when {
            channelIds.isEmpty() -> emptySet()
            allChannels -> channelIds.indices.toSet()
            else -> setOf(0)
        }
    }

    // Checks run in order, so only the first failing condition is shown: offline wins over a
    // missing selection, which wins over an empty channel set.
    val reason = when {
        !online -> timelineText("PlanLibraryDrawer.k311812da")
        selectedKey == null -> timelineText("PlanLibraryDrawer.kf8edb059")
        selectedChannels.isEmpty() -> timelineText("PlanLibraryDrawer.k4c500203")
        else -> null
    }
    // Apply is enabled only when every check passes; the reason text is shown under the buttons
    // otherwise.
    val applyEnabled = reason == null
    val planList: @Composable ColumnScope.() -> Unit = {
        SectionLabel(timelineText("PlanLibraryDrawer.k7e3deff9"))
        Column(
            modifier = Modifier.fillMaxWidth().testTag("plan-card-grid"),
            verticalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Card previews use the device's channel count (at least 1), not the channels currently
            // picked. Tapping a card selects only the first channel.
            BuiltInPlan.entries.forEach { plan ->
                PlanCard(
                    title = timelineText(builtInNameKey(plan)),
                    subtitle = timelineText(builtInDescriptionKey(plan)),
                    caption = timelineText(builtInMetaKey(plan)),
                    selected = selectedKey == builtInPlanKey(plan),
                    tag = "plan-card-${plan.name}",
                    segmentsFor = { lane -> builtInSegments(plan, lane) },
                    laneCount = channelIds.size.coerceAtLeast(1),
                    duration = builtInPlanLength(plan),
                    dense = split,
                    onClick = { select(builtInPlanKey(plan), false) },
                )
            }
        }
        SectionLabel(timelineText("PlanLibraryDrawer.k0c56dc1f"))
        if (userPlanNames.isEmpty()) {
            // Shown in place of the user plan rows when no user plans are saved.
            Text(
                timelineText("PlanLibraryDrawer.k164fbf6d"),

                color = colors.textSecondary,
                fontSize = HubTokens.Font.captionSize.sp,
            )
        } else {
            // The list position is passed as index so each row's test tags stay unique even when
            // two plans share a name.
            userPlanNames.forEachIndexed { index, item ->
                UserPlanRow(
                    name = item,
                    index = index,
                    selected = selectedKey == userPlanKey(item),
                    onSelect = { select(userPlanKey(item), false) },
                    onApply = {
                        if (online) {
                            // A row's Apply is immediate: it marks the plan selected with every
                            // channel, then applies it to all channel indices at once with
                            // segments loaded on the spot. When offline the tap does nothing,
                            // because the row's button is not disabled.
                            select(userPlanKey(item), true)
                            // userPlanLoader runs synchronously on the click, so the callback
                            // receives the segments as loaded at that moment.
                            onApplyUser(item, channelIds.indices.toSet(), userPlanLoader(item))
                        }
                    },
                )
            }
        }
    }
    // Holds the channel picker, the Save and Apply buttons and the reason text; it is placed in
    // the side column in split mode and below the plan list otherwise.
    val reasonContent: @Composable ColumnScope.() -> Unit = {
        Text(
            timelineText("PlanLibraryDrawer.k89a47b7a"),
            color = colors.textSecondary,
            fontSize = HubTokens.Font.captionSize.sp,
        )
        ChannelChips(
            channelIds = channelIds,
            selected = selectedChannels,
            onChipClick = { index ->
                selectedChannels = if (index in selectedChannels) {
                    // Toggling off an index may empty the set, which makes the reason check
                    // disable Apply.
                    selectedChannels - index
                } else {
                    // Indices are positions in channelIds, not channel ids; the id strings are
                    // only labels on the chips.
                    selectedChannels + index
                }
            },
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Save depends only on being online, not on any plan or channel being selected.
            HubButton(
                text = timelineText("PlanLibraryDrawer.k17734730"),
                onClick = onSaveRequest,
                modifier = Modifier.weight(1f).testTag("drawer-save"),
                variant = HubButtonVariant.Secondary,
                enabled = online,
            )
            // Apply reads the current selectedKey and selectedChannels when tapped, so chip
            // changes made after picking a plan are respected.
            HubButton(
                text = timelineText("PlanLibraryDrawer.k4562024d"),
                onClick = {
                    val key = selectedKey ?: return@HubButton
                    val builtIn = planKeyToBuiltIn(key)
                    if (builtIn != null) {
                        // Built-in plans pass only the plan and channels; the caller is expected
                        // to build the segments itself.
                        onApplyBuiltIn(builtIn, selectedChannels)
                    } else {
                        // Any key that is not a known built-in is treated as a user key, and its
                        // name is recovered by stripping "user:".
                        val name = key.removePrefix("user:")
                        // Segments are loaded by name at click time, so edits saved since the row
                        // was drawn are picked up.
                        onApplyUser(name, selectedChannels, userPlanLoader(name))
                    }
                },
                modifier = Modifier.weight(1f).testTag("drawer-apply"),
                variant = HubButtonVariant.Primary,
                enabled = applyEnabled,
            )
        }
        if (reason != null) {
            Text(
                reason,
                modifier = Modifier.testTag("drawer-reason"),
                color = colors.textSecondary,
                fontSize = HubTokens.Font.captionSize.sp,
            )
        }
    }
    // Outer column fills the drawer; its weighted children take the height left after the fixed
    // header row.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(HubTokens.SpaceSemantic.betweenGroups.dp),
        verticalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.formRowGap.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Header row has button height so the title lines up with the close button.
        Row(
            modifier = Modifier.fillMaxWidth().height(HubTokens.Control.buttonHeight.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the title take all free width and pushes the close button to the
            // right end.
            Text(
                timelineText("PlanLibraryDrawer.kccf07ab7"),
                modifier = Modifier.weight(1f),
                color = colors.text,
                fontSize = HubTokens.Font.sectionTitleSize.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The close button's label is the multiplication sign character, used as a close
            // glyph.
            HubButton(
                text = "\u00d7",
                onClick = onClose,
                modifier = Modifier.testTag("drawer-close"),
                variant = HubButtonVariant.Text,
            )
        }
        // Split mode puts the plans and the actions side by side; otherwise they are stacked in
        // one column.
        if (split) {
            // weight(1f) gives the row all remaining height, so each column can scroll on its own.
            Row(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenGroups.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Left column takes all width not used by the fixed-width action column, and
                // scrolls the recent row together with the plan list.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // In split mode the recent row scrolls with the plans instead of staying
                    // fixed.
                    RecentRow(recentPlan = recentPlan, online = online, onApply = onApplyRecent)
                    planList()
                }
                // Action column has a fixed width and its own scroll state, separate from the plan
                // list.
                Column(
                    modifier = Modifier
                        .width(TimelineLayout.planLibraryActionWidth)
                        .fillMaxHeight()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Called in this column's scope, so the buttons' weights split this column's
                    // width.
                    reasonContent()
                }
            }
        } else {
            // In stacked mode the recent row stays fixed above the scrolling plan list.
            RecentRow(recentPlan = recentPlan, online = online, onApply = onApplyRecent)
            // Only the plan list scrolls; weight(1f) keeps the reason content below it always
            // visible.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The plan list lambda is called inside this column, so its children use the
                // scrolling column's arrangement.
                planList()
            }
            // Sits after the weighted column, so it keeps its natural height at the bottom of the
            // drawer.
            reasonContent()
        }
    }
}

/**
 * Shows the most recent plan's name and a button to reapply it; the apply action itself is left to
 * the onApply callback.
 */
@Composable
private fun RecentRow(
    recentPlan: RecentPlan?,
    online: Boolean,
    onApply: () -> Unit,
) {
    // Colours come from the theme composition local, as in the other composables here.
    val colors = LocalHubColors.current
    // Row has button height so the label, name and button sit on one line.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(HubTokens.Control.buttonHeight.dp),
        horizontalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fixed caption placed in front of the plan name.
        Text(
            timelineText("PlanLibraryDrawer.k71265fc4"),
            color = colors.textSecondary,
            fontSize = HubTokens.Font.captionSize.sp,
        )
        // The name takes the free width and is cut to one line with an ellipsis when long.
        Text(
            if (recentPlan == null) {
                // Placeholder text when there is no recent plan.
                timelineText("PlanLibraryDrawer.k7ad82fa4")
            } else {
                // A built-in key shows its localised name; any other key shows the text after
                // "user:", or the whole key if that prefix is missing.
                planKeyToBuiltIn(recentPlan.planKey)?.let { timelineText(builtInNameKey(it)) }
                    ?: recentPlan.planKey.removePrefix("user:")
            },
            modifier = Modifier.weight(1f),
            color = colors.text,
            fontSize = HubTokens.Font.bodySize.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Enabled only when online and a recent plan exists.
        HubButton(
            text = timelineText("PlanLibraryDrawer.k4562024d"),
            onClick = onApply,
            modifier = Modifier.testTag("drawer-recent-apply"),
            variant = HubButtonVariant.Secondary,
            enabled = online && recentPlan != null,
        )
    }
}

/**
 * Caption-style heading used above each plan section.
 */
@Composable
internal fun SectionLabel(label: String) {
    // Uses the secondary text colour so headings read lighter than plan titles.
    val colors = LocalHubColors.current
    // Plain text in the theme's caption size.
    Text(
        label,
        color = colors.textSecondary,
        fontSize = HubTokens.Font.captionSize.sp,
    )
}

/**
 * A selectable card showing a small lane preview next to the plan's title, description and
 * caption; dense mode is shorter and hides the description.
 */
@Composable
internal fun PlanCard(
    title: String,
    subtitle: String,
    caption: String,
    selected: Boolean,
    tag: String,
    segmentsFor: (Int) -> List<Segment>,
    laneCount: Int,
    duration: Double,
    dense: Boolean = false,
    onClick: () -> Unit,
) {
    // Colours come from the theme composition local.
    val colors = LocalHubColors.current
    // Modifier order matters: background and border come before clickable, so the tap area and
    // ripple cover the whole card, and padding comes after them, so the content is inset inside
    // the border.
    val cardModifier = Modifier
        .fillMaxWidth()
        .height(if (dense) TimelineLayout.densePlanCardHeight else TimelineLayout.planCardHeight)
        .background(
            colors.surface,
            RoundedCornerShape(HubTokens.Radius.card.dp),
        )
        .border(
            width = if (selected) 2.dp else 1.dp,
            color = if (selected) colors.accent else colors.border,
            shape = RoundedCornerShape(HubTokens.Radius.card.dp),
        )
        .hubFocusRing(RoundedCornerShape(HubTokens.Radius.card.dp))
        .clickable(onClick = onClick)
        .padding(HubTokens.SpaceSemantic.betweenSameGroup.dp)
        .testTag(tag)
    // Preview on the left, text column taking the rest of the width.
    Row(
        modifier = cardModifier,
        horizontalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The preview gets the per-lane segment source and total length and scales segments
        // itself.
        MiniWaveform(segmentsFor = segmentsFor, laneCount = laneCount, duration = duration)
        // weight(1f) lets the text column take all width left after the preview.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Titles are kept to one line; lineHeight equal to the font size keeps the text block
            // tight inside the fixed card height.
            Text(
                title,
                color = colors.text,
                fontSize = HubTokens.Font.bodySize.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = TextStyle(
                    lineHeight = HubTokens.Font.bodySize.sp,
                ),
            )
            // Dense cards are shorter, so the two-line description is dropped to fit.
            if (!dense) {
                // The description may use up to two lines before it is cut with an ellipsis.
                Text(
                    subtitle,
                    color = colors.text,
                    fontSize = HubTokens.Font.captionSize.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = TextStyle(
                        lineHeight = HubTokens.Font.bodySize.sp,
                    ),
                )
            }
            // The caption is one line in the secondary colour; it sets no overflow, so long text
            // is clipped rather than ellipsised.
            Text(
                caption,
                color = colors.textSecondary,
                fontSize = HubTokens.Font.captionSize.sp,
                maxLines = 1,
                style = TextStyle(
                    lineHeight = HubTokens.Font.bodySize.sp,
                ),
            )
        }
    }
}

/**
 * Draws each lane's segments as bars scaled to the preview width, using On or Off colours.
 */
@Composable
private fun MiniWaveform(
    segmentsFor: (Int) -> List<Segment>,
    laneCount: Int,
    duration: Double,
) {
    // Colours come from the theme composition local.
    val colors = LocalHubColors.current
    // The canvas is clipped to rounded corners, so bars reaching the edges are cut to the rounded
    // outline.
    androidx.compose.foundation.Canvas(
        modifier = Modifier
            .width(TimelineLayout.miniWaveWidth)
            .height(TimelineLayout.miniWaveHeight)
            .clip(RoundedCornerShape(4.dp))
            .background(colors.surfaceSunken),
    ) {
        // At most four lanes are drawn, stacked vertically.
        val lanes = laneCount.coerceIn(1, 4)
        // Each lane gets an equal share of the height; for example a 40 px canvas with laneCount 2
        // gives 20 px lanes.
        val laneHeight = size.height / lanes
        // Lane indices run from 0, so segmentsFor is asked only for the first four lanes whatever
        // laneCount is.
        repeat(lanes) { lane ->
            val top = lane * laneHeight
            // segmentsFor runs on every draw pass, so it should be cheap.
            segmentsFor(lane).forEach { segment: Segment ->
                val x = if (duration <= 0) 0f else (segment.startTime / duration).toFloat() * size.width
                // Continuing the example, endTime 30 gives endX 60 px, so the bar is 30 px wide.
                val endX = if (duration <= 0) 0f else size.width * (segment.endTime / duration).toFloat()
                // Any state other than On uses the Off colours.
                val color = if (segment.state == Segment.State.On) colors.timelineOnFill else colors.timelineOffFill
                // The outline colour follows the same On and Off rule as the fill.
                val borderColor = if (segment.state == Segment.State.On) colors.timelineOnBorder else colors.timelineOffBorder
                // The bar fills the middle 60% of its lane, from 20% to 80% of the lane height.
                // Width is at least 1 px, so very short or zero-length segments still show.
                drawRect(
                    color = color,
                    topLeft = Offset(x, top + laneHeight * 0.2f),
                    size = androidx.compose.ui.geometry.Size(
                        width = (endX - x).coerceAtLeast(1f),
                        height = laneHeight * 0.6f,
                    ),
                )
                // Draws the same rectangle again as a 1 dp stroke to outline the fill.
                drawRect(
                    color = borderColor,
                    topLeft = Offset(x, top + laneHeight * 0.2f),
                    size = androidx.compose.ui.geometry.Size(
                        width = (endX - x).coerceAtLeast(1f),
                        height = laneHeight * 0.6f,
                    ),
                    style = Stroke(width = 1.dp.toPx()),
                )
            }
        }
    }
}

/**
 * A selectable row for a saved user plan; tapping the row calls onSelect, while its Apply button
 * calls onApply.
 */
@Composable
internal fun UserPlanRow(
    name: String,
    index: Int,
    selected: Boolean,
    onSelect: () -> Unit,
    onApply: () -> Unit,
) {
    // Colours come from the theme composition local.
    val colors = LocalHubColors.current
    // Selected rows get the selection background and an accent border; the border width stays 1 dp
    // either way.
    val rowModifier = Modifier
        .fillMaxWidth()
        .height(HubTokens.Control.buttonHeight.dp)
        .background(
            if (selected) colors.selection else colors.surface,
            RoundedCornerShape(HubTokens.Radius.control.dp),
        )
        .border(
            1.dp,
            if (selected) colors.accent else colors.border,
            RoundedCornerShape(HubTokens.Radius.control.dp),
        )
        .hubFocusRing()
        .clickable(onClick = onSelect)
        .padding(horizontal = HubTokens.SpaceSemantic.betweenSameGroup.dp)
        .testTag("user-plan-$index")
    // Name on the left, Apply button on the right.
    Row(
        modifier = rowModifier,
        horizontalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the name all free width so the button keeps its size.
        Text(
            name,
            modifier = Modifier.weight(1f),
            color = colors.text,
            fontSize = HubTokens.Font.bodySize.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The button has its own click handler, so tapping it does not also run the row's
        // onSelect.
        HubButton(
            text = timelineText("PlanLibraryDrawer.k4562024d"),
            onClick = onApply,
            modifier = Modifier.testTag("user-plan-apply-$index"),
            variant = HubButtonVariant.Secondary,
        )
    }
}

/**
 * Lays out one toggle chip per channel in rows of four, reporting taps by list index.
 */
@Composable
private fun ChannelChips(
    channelIds: List<String>,
    selected: Set<Int>,
    onChipClick: (Int) -> Unit,
) {
    // Rows of chips are stacked with the same-group spacing.
    Column(
        verticalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // With no channels, shows the same text key as the offline reason and returns early
        // without drawing any rows.
        if (channelIds.isEmpty()) {
            Text(
                timelineText("PlanLibraryDrawer.k311812da"),
                color = LocalHubColors.current.textSecondary,
                fontSize = HubTokens.Font.captionSize.sp,
            )
            // return@Column ends only the column's content lambda, not the composable.
            return@Column
        }
        // Indices are split into rows of four, for example six channels give rows [0, 1, 2, 3] and
        // [4, 5].
        channelIds.indices
            .chunked(4)
            .forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each chip gets weight(1f), so chips in a row share its width equally.
                    row.forEach { index ->
                        ChannelChip(
                            label = channelIds[index],
                            selected = index in selected,
                            onClick = { onChipClick(index) },
                            modifier = Modifier.weight(1f),
                            tag = "chip-$index",
                        )
                    }
                    // Pad short rows so every chip keeps the same width.
                    repeat(4 - row.size) {
                        // In the six-channel example the second row gets two spacers, so its chips
                        // keep a quarter of the row width each.
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
    }
}

/**
 * A single toggle chip; selection only changes its colours, and the tap is passed on to onClick.
 */
@Composable
private fun ChannelChip(
    label: String,
    selected: Boolean,
    tag: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Colours come from the theme composition local.
    val colors = LocalHubColors.current
    // Starts from the caller's modifier, which holds the row weight, then adds height, fill,
    // border, focus ring, click and tag.
    val chipModifier = modifier
        .height(HubTokens.Control.buttonHeight.dp)
        .background(
            if (selected) colors.accent else colors.surface,
            RoundedCornerShape(HubTokens.Radius.control.dp),
        )
        .border(
            1.dp,
            if (selected) colors.accent else colors.border,
            RoundedCornerShape(HubTokens.Radius.control.dp),
        )
        .hubFocusRing()
        .clickable(onClick = onClick)
        .testTag(tag)
    // Centres the label inside the chip.
    Box(
        modifier = chipModifier,
        contentAlignment = Alignment.Center,
    ) {
        // Selected chips switch to the primary text colour for contrast on the accent background.
        Text(
            label,
            color = if (selected) colors.primaryText else colors.text,
            fontSize = HubTokens.Font.captionSize.sp,
        )
    }
}

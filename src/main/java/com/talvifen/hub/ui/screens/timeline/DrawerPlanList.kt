/*
 * Builds the drawer body as a ColumnScope lambda. It emits a section of built-in plan cards, one
 * per BuiltInPlan entry, then a section of saved user plans, or a placeholder text when there are
 * none. Card and row callbacks write the shared selectedKey and selectedChannels states through
 * select. Applying a user plan loads its segments through userPlanLoader only when the apply
 * action fires.
 */
package com.talvifen.hub.ui.screens.timeline

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import com.talvifen.hub.core.timeline.Segment
import com.talvifen.hub.ui.design.HubColors
import com.talvifen.hub.ui.design.HubTokens

// Drawer body: built-in plan cards followed by the user's saved plans.
internal fun drawerPlanList(
    userPlanNames: List<String>,
    hub: HubColors,
    channelIds: List<String>,
    wideShort: Boolean,
    selectedKey: MutableState<String>,
    selectedChannels: MutableState<Set<Int>>,
    onApplyUser: (String, Set<Int>, List<Segment>) -> Unit,
    userPlanLoader: (String) -> List<Segment>,
): @Composable ColumnScope.() -> Unit = {
    SectionLabel(timelineText("PlanLibraryDrawer.k7e3deff9"))
    for (plan in BuiltInPlan.entries) {
        val key = builtInPlanKey(plan)
        val name = timelineText(builtInNameKey(plan))
        val description = timelineText(builtInDescriptionKey(plan))
        val meta = timelineText(builtInMetaKey(plan))
        val selected = selectedKey.value == key
        val cardTag = "plan-card-" + plan.name
        // Remembered per plan, so PlanCard receives the same preview function across
        // recompositions instead of a new lambda each time.
        val previewSegments = remember(plan) { { channel: Int -> builtInSegments(plan, channel) } }
        // Clamped to at least 1, so the preview still gets one channel when channelIds is empty.
        val channelCount = channelIds.size.coerceAtLeast(1)
        val length = builtInPlanLength(plan)
        // The select action is rebuilt only when the channel list, key or plan changes; otherwise
        // the cached instance is reused.
        val onSelect = remember(channelIds, key, plan) {
            BuiltInPlanSelectAction(key, plan, channelIds, selectedKey, selectedChannels)
        }
        PlanCard(name, description, meta, selected, cardTag, previewSegments, channelCount, length, wideShort, onSelect)
    }
    SectionLabel(timelineText("PlanLibraryDrawer.k0c56dc1f"))
    if (userPlanNames.isEmpty()) {
        Text(
            text = timelineText("PlanLibraryDrawer.k164fbf6d"),
            color = hub.textSecondary,
            fontSize = HubTokens.Font.captionSize.sp,
        )
    } else {
        userPlanNames.forEachIndexed { index, name ->
            val selected = selectedKey.value == userPlanKey(name)
            // User plans always pass false, so selecting one sets only channel 0, or no channel
            // when channelIds is empty.
            val onSelect = remember(channelIds, name) {
                { select(channelIds, selectedKey, selectedChannels, userPlanKey(name), false) }
            }
            // Segments are loaded at tap time, not during composition. The plan is applied to
            // channel set {0} whatever the current channel selection is.
            val onApply = remember(onApplyUser, name, userPlanLoader) {
                { onApplyUser(name, setOf(0), userPlanLoader(name)) }
            }
            UserPlanRow(name, index, selected, onSelect, onApply)
        }
    }
}

/** Selects [key]; the channels become all of [channels] or just the first one, none when empty. */
internal fun select(
    channels: List<String>,
    selectedKey: MutableState<String>,
    selectedChannels: MutableState<Set<Int>>,
    key: String,
    allChannels: Boolean,
) {
    selectedKey.value = key
    // With channels ["a","b","c"], allChannels true gives {0,1,2} and false gives {0}. An empty
    // list gives an empty set either way, because that case is checked first.
    selectedChannels.value = when {
        channels.isEmpty() -> emptySet()
        allChannels -> channels.indices.toSet()
        else -> setOf(0)
    }
}

/*
 * Holds every argument of the full plan drawer, including its Modifier, plus three changed bitmask
 * ints, as a (Composer, Int) callback. When Compose invokes it with a composer and a force value,
 * it passes all stored arguments to restartPlanDrawer unchanged. It mirrors
 * TimelinePlanDrawerCompactRestart, but carries a modifier instead of the compact flag.
 */
package com.talvifen.hub.ui.screens.timeline

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.talvifen.hub.core.timeline.Segment

// Re-runs the plan drawer with its captured arguments when its scope recomposes.
class TimelinePlanDrawerRestart : (Composer, Int) -> Unit {
    val wideShort: Boolean
    val userPlanNames: List<String>
    val channelIds: List<String>
    val userPlanLoader: (String) -> List<Segment>
    val recent: RecentPlan?
    val onDismiss: () -> Unit
    /**
     * Typed with star projections, so it is only kept and handed on to restartPlanDrawer, never
     * called here.
     */
    val onSelectUser: Function2<*, *, *>
    val onApplyUser: (String, Set<Int>, List<Segment>) -> Unit
    val onSave: () -> Unit
    val onClear: () -> Unit
    val modifier: Modifier
    /**
     * The three changed masks are captured once when the instance is built. The force value
     * supplied by Compose on each invoke travels alongside them.
     */
    val changed: Int
    val changed1: Int
    val changed2: Int

    constructor(
        wideShort: Boolean,
        userPlanNames: List<String>,
        channelIds: List<String>,
        userPlanLoader: (String) -> List<Segment>,
        recent: RecentPlan?,
        onDismiss: () -> Unit,
        onSelectUser: Function2<*, *, *>,
        onApplyUser: (String, Set<Int>, List<Segment>) -> Unit,
        onSave: () -> Unit,
        onClear: () -> Unit,
        modifier: Modifier,
        changed: Int,
        changed1: Int,
        changed2: Int,
    ) {
        this.wideShort = wideShort
        this.userPlanNames = userPlanNames
        this.channelIds = channelIds
        this.userPlanLoader = userPlanLoader
        this.recent = recent
        this.onDismiss = onDismiss
        this.onSelectUser = onSelectUser
        this.onApplyUser = onApplyUser
        this.onSave = onSave
        this.onClear = onClear
        this.modifier = modifier
        this.changed = changed
        this.changed1 = changed1
        this.changed2 = changed2
    }

    /**
     * The positional order must match restartPlanDrawer, because onDismiss, onSave and onClear
     * share one type and a swap would still compile.
     */
    override fun invoke(composer: Composer, force: Int) {
        return restartPlanDrawer(this.wideShort, this.userPlanNames, this.channelIds, this.userPlanLoader, this.recent, this.onDismiss, this.onSelectUser, this.onApplyUser, this.onSave, this.onClear, this.modifier, this.changed, this.changed1, this.changed2, composer, force)
    }
}

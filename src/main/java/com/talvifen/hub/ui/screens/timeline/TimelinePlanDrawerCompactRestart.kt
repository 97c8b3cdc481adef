/*
 * Holds every argument of the compact plan drawer, plus three changed bitmask ints, as a
 * (Composer, Int) callback. When Compose invokes it with a composer and a force value, it passes
 * all stored arguments, in their original order, to restartCompactPlanDrawer. It differs from
 * TimelinePlanDrawerRestart only in storing a compact Boolean where that class stores a Modifier.
 */
package com.talvifen.hub.ui.screens.timeline

import androidx.compose.runtime.Composer
import com.talvifen.hub.core.timeline.Segment

// Re-runs the plan drawer with its captured arguments when its scope recomposes.
class TimelinePlanDrawerCompactRestart : (Composer, Int) -> Unit {
    val wideShort: Boolean
    val userPlanNames: List<String>
    val channelIds: List<String>
    val userPlanLoader: (String) -> List<Segment>
    val recent: RecentPlan?
    val onDismiss: () -> Unit
    /**
     * Star-projected Function2, so this class can only store and forward the callback, not call it
     * with typed arguments.
     */
    val onSelectUser: Function2<*, *, *>
    val onApplyUser: (String, Set<Int>, List<Segment>) -> Unit
    val onSave: () -> Unit
    val onClear: () -> Unit
    val compact: Boolean
    /**
     * changed, changed1 and changed2 are fixed at construction and passed through as they are.
     * Only force varies per invocation.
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
        compact: Boolean,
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
        this.compact = compact
        this.changed = changed
        this.changed1 = changed1
        this.changed2 = changed2
    }

    /**
     * The argument order must match restartCompactPlanDrawer's parameter list exactly, because
     * several parameters share the types Boolean, Int and () -> Unit.
     */
    override fun invoke(composer: Composer, force: Int) {
        return restartCompactPlanDrawer(this.wideShort, this.userPlanNames, this.channelIds, this.userPlanLoader, this.recent, this.onDismiss, this.onSelectUser, this.onApplyUser, this.onSave, this.onClear, this.compact, this.changed, this.changed1, this.changed2, composer, force)
    }
}

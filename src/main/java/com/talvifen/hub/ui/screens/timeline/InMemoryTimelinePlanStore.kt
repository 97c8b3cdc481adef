/*
 * Keeps user plans, the recent plan and view preferences in an in-memory Storage object, and
 * passing one Storage to several stores lets them share data. Segments pass through copy() on both
 * save and load.
 */
package com.talvifen.hub.ui.screens.timeline

import com.talvifen.hub.core.timeline.Segment

/** 内存实现。 */
class InMemoryTimelinePlanStore(
    private val storage: Storage = Storage(),
) : TimelinePlanStore {

    /**
     * Names come back in first-save order, because userPlans is a LinkedHashMap and re-saving a
     * name keeps its slot.
     */
    override fun userPlanNames(): List<String> = storage.userPlans.keys.toList()

    override fun loadUserPlan(name: String): List<Segment> = storage.userPlans[name]?.map { it.copy() } ?: emptyList()

    override fun saveUserPlan(
        name: String,
        segments: List<Segment>,
    ) {
        storage.userPlans[name] = segments.map { it.copy() }
    }

    override fun recentPlan(): RecentPlan? = storage.recent

    override fun saveRecentPlan(recent: RecentPlan) {
        storage.recent = recent
    }

    override fun viewPref(key: String): String? = storage.viewPrefs[key]

    override fun putViewPref(
        key: String,
        value: String,
    ) {
        storage.viewPrefs[key] = value
    }

    class Storage {
        val userPlans = LinkedHashMap<String, List<Segment>>()
        var recent: RecentPlan? = null
        val viewPrefs = mutableMapOf<String, String>()
    }
}

/*
 * Stores timeline plans and view settings in SharedPreferences. All user plans share one JSON
 * object under a single key, mapping each plan name to its encoded segments, so a save reads,
 * amends and rewrites the whole object. The recent plan and each view preference get keys of their
 * own. Stored JSON that cannot be parsed reads as empty and is replaced by a fresh object on the
 * next save.
 */
package com.talvifen.hub.ui.screens.timeline

import android.content.SharedPreferences
import com.talvifen.hub.core.timeline.Segment
import org.json.JSONObject

/** [TimelinePlanStore] implementation backed by [SharedPreferences]. */
class SharedPreferencesTimelinePlanStore(
    private val prefs: SharedPreferences,
) : TimelinePlanStore {

    override fun userPlanNames(): List<String> {
        val raw = prefs.getString(KEY_USER_PLANS, null) ?: return emptyList()
        return runCatching {
            val obj = JSONObject(raw)
            obj.keys().asSequence().toList()
        }.getOrDefault(emptyList())
    }

    override fun loadUserPlan(name: String): List<Segment> {
        val raw = prefs.getString(KEY_USER_PLANS, null) ?: return emptyList()
        return runCatching {
            val obj = JSONObject(raw)
            decodeSegments(obj.optString(name))
        }.getOrDefault(emptyList())
    }

    override fun saveUserPlan(name: String, segments: List<Segment>) {
        val raw = prefs.getString(KEY_USER_PLANS, null)
        // If the stored JSON is corrupt it is discarded here, so this save keeps only the plan
        // being written.
        val obj = runCatching { JSONObject(raw ?: "{}") }.getOrDefault(JSONObject())
        obj.put(name, encodeSegments(segments))
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so later reads through this store see the new value.
        prefs.edit().putString(KEY_USER_PLANS, obj.toString()).apply()
    }

    override fun recentPlan(): RecentPlan? =
 decodeRecent(prefs.getString(KEY_RECENT, null))

    override fun saveRecentPlan(recent: RecentPlan) {
        prefs.edit().putString(KEY_RECENT, encodeRecent(recent)).apply()
    }

    override fun viewPref(key: String): String? = prefs.getString(KEY_PREF_PREFIX + key, null)

    override fun putViewPref(key: String, value: String) {
        prefs.edit().putString(KEY_PREF_PREFIX + key, value).apply()
    }

    private companion object {
        const val KEY_USER_PLANS = "userPlans"
        const val KEY_RECENT = "recentPlan"
        /**
         * Prefixing keeps caller keys from colliding with the plan and recent-plan keys, which do
         * not start with this prefix.
         */
        const val KEY_PREF_PREFIX = "view."
    }
}

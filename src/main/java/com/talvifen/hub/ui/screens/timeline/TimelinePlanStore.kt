/*
 * Defines the plan storage contract used by the timeline UI, and a composition local through which
 * a subtree can supply its own store; rememberTimelinePlanStore otherwise builds a
 * SharedPreferences-backed one. It also provides JSON codecs for segments, whole plans and
 * recent-plan records. The encoders can throw JSONException. The decoders catch parse failures and
 * return an empty list or null, filling absent fields with fixed defaults. A segment list written
 * by encodeSegments reads back with decodeSegments, and encodePlan nests that same segment format
 * inside each track.
 */
package com.talvifen.hub.ui.screens.timeline

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import com.talvifen.hub.core.timeline.Plan
import com.talvifen.hub.core.timeline.Segment
import com.talvifen.hub.core.timeline.Track
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 시간표 뷰의 플랜 저장소 계약. UI 는 이 인터페이스를 통해 최근 플랜·사용자 플랜·보기 옵션을
 * 읽고 쓴다.
 *
 * - [recentPlan]/[saveRecentPlan]: 최근 적용 플랜.
 * - [userPlanNames]/[loadUserPlan]/[saveUserPlan]: 사용자 플랜 목록·세그먼트.
 * - [viewPref]/[putViewPref]: 타임라인 보기 옵션.
 */
interface TimelinePlanStore {
    /** 최근 적용 플랜. 저장된 적이 없으면 null. */
    fun recentPlan(): RecentPlan?

    /** 최근 적용 플랜을 저장한다. */
    fun saveRecentPlan(recent: RecentPlan)

    /** 사용자 플랜 이름 목록. */
    fun userPlanNames(): List<String>

    /** 사용자 플랜의 세그먼트 목록(없으면 null). */
    fun loadUserPlan(name: String): List<Segment>?

    /** 사용자 플랜을 저장한다. */
    fun saveUserPlan(name: String, segments: List<Segment>)

    /** 타임라인 보기 옵션 값 조회(없으면 null). */
    fun viewPref(key: String): String?

    /** 타임라인 보기 옵션을 저장한다. */
    fun putViewPref(key: String, value: String)
}

/**
 * Defaults to null so that rememberTimelinePlanStore can detect that no store was provided. Being
 * static, changing the provided value recomposes the whole providing subtree rather than only its
 * readers.
 */
val LocalTimelinePlanStore = staticCompositionLocalOf<TimelinePlanStore?> { null }

/**
 * The active plan datastore for the subtree. Uses the store provided via
 * [LocalTimelinePlanStore]; when none is provided we fall back to a SharedPreferences store.
 */
@Composable
fun rememberTimelinePlanStore(): TimelinePlanStore {
    // A provided store wins and returns before any SharedPreferences access.
    LocalTimelinePlanStore.current?.let { return it }
    // The application context is used, so the remembered store is tied to the application rather
    // than to the current activity.
    val context = LocalContext.current.applicationContext
    // Keyed on the context, so the same store instance is reused across recompositions.
    return remember(context) {
        SharedPreferencesTimelinePlanStore(context.getSharedPreferences("timeline", Context.MODE_PRIVATE))
    }
}

/**
 * Only State.On is written as 1; every other state is written as 0.
 */
@Throws(JSONException::class)
fun encodeSegment(segment: Segment): JSONObject =
    JSONObject()
        .put("state", if (segment.state == Segment.State.On) 1 else 0)
        .put("start", segment.startTime)
        .put("end", segment.endTime)
        .put("note", segment.note)

/**
 * A state value other than 1, or a missing one, decodes as Off. Missing start and end decode as
 * 0.0, and a missing note decodes as an empty note.
 */
fun decodeSegment(raw: JSONObject): Segment =
    Segment(
        state = if (raw.optInt("state", 0) == 1) Segment.State.On else Segment.State.Off,
        startTime = raw.optDouble("start", 0.0),
        endTime = raw.optDouble("end", 0.0),
        note = raw.optString("note", ""),
    )

/**
 * JSONObject.put rejects non-finite doubles, so a NaN or infinite start or end makes this throw.
 */
@Throws(JSONException::class)
fun encodeSegments(segments: List<Segment>): String {
    val array = JSONArray()
    segments.forEach { array.put(encodeSegment(it)) }
    return array.toString()
}

/**
 * Failure is all-or-nothing. If one element of a three-element array is not an object, the whole
 * result is an empty list rather than the two good segments.
 */
fun decodeSegments(json: String?): List<Segment> {
    if (json.isNullOrBlank()) return emptyList()
    return runCatching {
        val array = JSONArray(json)
        buildList {
            for (i in 0 until array.length()) add(decodeSegment(array.getJSONObject(i)))
        }
    }.getOrDefault(emptyList())
}

/**
 * Segments are encoded to a string, then re-parsed into a JSONArray, so they nest as real JSON
 * rather than as an escaped string.
 */
fun encodePlan(plan: Plan): String {
    val tracks = JSONArray()
    plan.tracks.forEach { track ->
        tracks.put(
            JSONObject()
                .put("channelId", track.channelId)
                .put("segments", JSONArray(encodeSegments(track.segments))),
        )
    }
    return JSONObject()
        .put("id", plan.id)
        .put("name", plan.name)
        .put("deviceId", plan.deviceId)
        .put("stop", plan.stop.name)
        .put("loopCount", plan.loopCount)
        .put("duration", plan.duration)
        .put("completionPolicy", plan.completionPolicy.name)
        .put("failurePolicy", plan.failurePolicy.name)
        .put("tracks", tracks)
        .toString()
}

/**
 * Enum fields are read by name. A missing or unknown name falls back, for example stop to
 * TotalDuration and failurePolicy to SafePowerOff. Other fields default to id "plan-1", loopCount
 * 1 and duration 10.0.
 */
fun decodePlan(json: String?): Plan? {
    if (json.isNullOrBlank()) return null
    return runCatching {
        val obj = JSONObject(json)
        val plan = Plan(
            id = obj.optString("id", "plan-1"),
            name = obj.optString("name", ""),
            deviceId = obj.optString("deviceId", ""),
            stop = runCatching { Plan.Stop.valueOf(obj.optString("stop")) }
                .getOrDefault(Plan.Stop.TotalDuration),
            loopCount = obj.optInt("loopCount", 1),
            duration = obj.optDouble("duration", 10.0),
            completionPolicy = runCatching { Plan.CompletionPolicy.valueOf(obj.optString("completionPolicy")) }
                .getOrDefault(Plan.CompletionPolicy.KeepLastState),
            failurePolicy = runCatching { Plan.FailurePolicy.valueOf(obj.optString("failurePolicy")) }
                .getOrDefault(Plan.FailurePolicy.SafePowerOff),
        )
        // A missing tracks array yields a plan with no tracks. Tracks are appended to the plan's
        // own track list after construction.
        val tracks = obj.optJSONArray("tracks") ?: JSONArray()
        for (i in 0 until tracks.length()) {
            // getJSONObject throws when an element is not an object. The outer runCatching then
            // turns the whole plan into null.
            val track = tracks.getJSONObject(i)
            val segs = track.optJSONArray("segments") ?: JSONArray()
            val segments = buildList {
                for (j in 0 until segs.length()) add(decodeSegment(segs.getJSONObject(j)))
            }.toMutableList()
            plan.tracks.add(Track(channelId = track.optString("channelId"), segments = segments))
        }
        plan
    }.getOrNull()
}

fun encodeRecent(recent: RecentPlan): String =
    JSONObject()
        .put("planKey", recent.planKey)
        .put("userPlan", recent.userPlan)
        .put("channels", JSONArray(recent.channels))
        .toString()

/**
 * Channel entries that are not integers read as 0 through optInt, so ["x", 2] decodes as [0, 2]. A
 * missing userPlan flag reads as false.
 */
fun decodeRecent(json: String?): RecentPlan? {
    if (json.isNullOrBlank()) return null
    return runCatching {
        val obj = JSONObject(json)
        val arr = obj.optJSONArray("channels") ?: JSONArray()
        val channels = buildList {
            for (i in 0 until arr.length()) add(arr.optInt(i))
        }
        RecentPlan(
            planKey = obj.optString("planKey"),
            userPlan = obj.optBoolean("userPlan", false),
            channels = channels,
        )
    }.getOrNull()
}

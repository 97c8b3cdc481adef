package com.talvifen.hub.ui.screens.timeline

import com.talvifen.hub.core.timeline.Segment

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

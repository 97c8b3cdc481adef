/*
 * Lists the built-in plans, each carrying a string key equal to its name.
 */
package com.talvifen.hub.ui.screens.timeline

/** 内置方案 key 常量。 */
enum class BuiltInPlan(val key: String) {
    ColdStart("ColdStart"),
    LongCycle("LongCycle"),
    StaggeredPower("StaggeredPower"),
    SequentialPower("SequentialPower"),
}

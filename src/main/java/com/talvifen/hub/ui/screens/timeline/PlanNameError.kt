package com.talvifen.hub.ui.screens.timeline

/** 方案命名错误。 */
enum class PlanNameError { Empty, BuiltIn, Duplicate }

package com.talvifen.hub.core.automation

/** Workflow 合法性检查结果。 */
data class CheckResult(
    val valid: Boolean,
    val errors: List<String>,
    val blockCount: Int,
)

package com.talvifen.hub.core.scheduler

import java.time.Instant

/** 当前所处阶段及其截止时间。 */
data class PhaseInfo(val valid: Boolean, val phaseOn: Boolean, val deadline: Instant?)

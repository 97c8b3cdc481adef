/*
 * Holds one periodic task's mutable phase, phase deadline, setup flag and finished-cycle count.
 */
package com.talvifen.hub.core.scheduler

import java.time.Instant

/** 单个周期任务的运行时状态。 */
internal class PeriodicState {
    var phaseOn: Boolean = true
    var phaseDeadline: Instant = Instant.EPOCH

    var initialized: Boolean = false

    var cyclesDone: Int = 0
}

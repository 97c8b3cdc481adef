/*
 * Two-valued action a scheduled task performs: switch on or off.
 */
package com.talvifen.hub.core.scheduler

/** 定时任务动作。 */
enum class TaskAction {
    On, Off,
}

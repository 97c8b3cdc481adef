package com.talvifen.hub.core.scheduler

/** 定时任务类型。 */
enum class TaskType { Once, Daily, Weekly, Periodic }

/*
 * Mirrors the scheduler's state into flows the UI can read: tasks, phase info for periodic tasks,
 * the missed count, execution records, persistence failure messages and a tick counter. Each flow
 * starts from a snapshot taken at construction. `run` takes a fresh snapshot, then starts one
 * collector per scheduler change stream plus a tick loop, and suspends until it is cancelled.
 * `attach` wraps `run` in a job and tracks that job, so a second attach replaces the first. Write
 * calls go straight to the scheduler, and their effects come back through the change streams.
 */
package com.talvifen.hub.ui.screens.schedule

import com.talvifen.hub.core.scheduler.ExecutionRecord
import com.talvifen.hub.core.scheduler.PhaseInfo
import com.talvifen.hub.core.scheduler.ScheduledTask
import com.talvifen.hub.core.scheduler.Scheduler
import com.talvifen.hub.core.scheduler.TaskType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** 调度 UI 状态聚合器。通过 [attach] 或直接调用 [run] 管理生命周期，订阅 [scheduler] 的变更流，并以 [tickIntervalMs] 节拍驱动等待时钟。 */
class ScheduleWorkspaceState(
    private val scheduler: Scheduler,
    private val tickIntervalMs: Long = 1_000,
) {
    /**
     * Seeded when the object is built, so readers see data before `run` starts; it may be stale
     * until `run` re-reads it.
     */
    private val _tasks = MutableStateFlow(scheduler.tasks())
    val tasks: StateFlow<List<ScheduledTask>> = _tasks.asStateFlow()

    /**
     * Uses the same Periodic filter as `refreshTasks`, so the first value has the same shape as
     * later ones.
     */
    private val _phases = MutableStateFlow(snapshotPhases())
    val phases: StateFlow<Map<String, PhaseInfo>> = _phases.asStateFlow()

    private val _missedCount = MutableStateFlow(scheduler.missedCount())
    val missedCount: StateFlow<Int> = _missedCount.asStateFlow()

    private val _records = MutableStateFlow(scheduler.records())
    val records: StateFlow<List<ExecutionRecord>> = _records.asStateFlow()

    /**
     * With no replay, a message emitted while nobody collects is lost; once eight undelivered
     * messages wait for a slow subscriber, `emit` suspends the persistence collector.
     */
    private val _persistence = MutableSharedFlow<ScheduleMessage>(extraBufferCapacity = 8)
    val persistence: SharedFlow<ScheduleMessage> = _persistence.asSharedFlow()

    /**
     * The counter is never reset, so it keeps growing across separate runs.
     */
    private val _tick = MutableStateFlow(0L)
    val tick: StateFlow<Long> = _tick.asStateFlow()

    private var attachedJob: Job? = null

    /** 在 [scope] 中启动调度状态同步，返回子 Job。重复调用先取消旧 Job。调用者通过 Job.cancel 或关闭 scope 统一结束。 */
    fun attach(scope: CoroutineScope): Job {
        // Cancellation finishes asynchronously, so the old run's finally block may execute after
        // the new job has been stored.
        attachedJob?.cancel()
        val job = scope.launch { run() }
        attachedJob = job
        return job
    }

    /** 以 coroutineScope 为边界执行同步，结束后子协程全部终结；取消时抛出 CancellationException。*/
    suspend fun run() {
        // Captured so the finally block clears `attachedJob` only when it still points at this
        // run, not at a newer attach.
        val self = currentCoroutineContext()[Job]
        coroutineScope {
            // 初始快照对齐
            refreshTasks()
            _missedCount.value = scheduler.missedCount()
            _records.value = scheduler.records()

            try {
                // tasksChanged: tasks()/phases 重算
                launch {
                    scheduler.tasksChanged.collect { refreshTasks() }
                }
                // missedCountChanged: 直接替换
                launch {
                    scheduler.missedCountChanged.collect { _missedCount.value = it }
                }
                // recordsChanged: records() 重算
                launch {
                    scheduler.recordsChanged.collect { _records.value = scheduler.records() }
                }
                // persistenceError: 提取 path 供 UI 通知
                launch {
                    scheduler.persistenceError.collect { raw ->
                        _persistence.emit(ScheduleMessage.PersistenceFailed(extractPath(raw)))
                    }
                }
                // tick 时钟
                launch {
                    // Each pass adds one after a full interval, so with the default 1000 ms the
                    // value is 3 about three seconds after start.
                    while (isActive) {
                        delay(tickIntervalMs)
                        _tick.value += 1
                    }
                }

                // 挂起直到协程被取消（由调用者管理生命周期）
                awaitCancellation()
            } finally {
                // 同步结束后清除已附着的 Job
                if (attachedJob === self) attachedJob = null
            }
        }
    }

    /**
     * Reads `tasks()` once and derives phases from that list, so both flows agree; non-periodic
     * tasks have no entry in the phase map.
     */
    fun refreshTasks() {
        val t = scheduler.tasks()
        _tasks.value = t
        _phases.value = t.filter { it.type == TaskType.Periodic }
            .associate { it.id to scheduler.phaseInfo(it.id) }
    }

    private fun snapshotPhases(): Map<String, PhaseInfo> =
        scheduler.tasks().filter { it.type == TaskType.Periodic }
            .associate { it.id to scheduler.phaseInfo(it.id) }

    // --- 委托写操作 ---

    fun pauseTask(id: String) { scheduler.pauseTask(id) }
    /**
     * These calls return nothing themselves; observers see the result only through the collectors
     * started in `run`, and only while it is running.
     */
    fun resumeTask(id: String) { scheduler.resumeTask(id) }
    fun pauseAll() { scheduler.pauseAll() }
    fun resumeAll() { scheduler.resumeAll() }
    fun removeTask(id: String) { scheduler.removeTask(id) }
    fun clearMissed() { scheduler.clearMissed() }
    fun clearRecords() { scheduler.clearRecords() }
    /**
     * Returns the scheduler's result unchanged and hands the optional error callback through as
     * is.
     */
    fun addTask(task: ScheduledTask, error: ((String) -> Unit)? = null): Boolean =
        scheduler.addTask(task, error)
    fun updateTask(task: ScheduledTask, error: ((String) -> Unit)? = null): Boolean =
        scheduler.updateTask(task, error)

    // --- 纯函数转调 ---

    fun findConflict(candidate: ScheduledTask, tasks: List<ScheduledTask> = _tasks.value): ScheduledTask? =
        tasks.firstOrNull { existing ->
            existing.id != candidate.id &&
            existing.deviceId == candidate.deviceId &&
            existing.channelId == candidate.channelId &&
            existing.state != "done"
        }

    /**
     * Keeps the selection when it still exists, otherwise falls back to the first task; e.g.
     * selected "b" with tasks [a, c] gives "a", and an empty list gives null.
     */
    fun selectionAfter(tasks: List<ScheduledTask> = _tasks.value, selectedId: String?): String? =
        if (selectedId != null && tasks.any { it.id == selectedId }) selectedId
        else tasks.firstOrNull()?.id

    // 取全角冒号之后的部分，没有则返回原文
    private fun extractPath(raw: String): String =
        raw.substringAfter('：', "").ifEmpty { raw }
}

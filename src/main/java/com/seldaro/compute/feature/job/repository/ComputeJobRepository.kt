package com.seldaro.compute.feature.job.repository

import com.seldaro.compute.feature.job.model.ComputeJob
import com.seldaro.compute.feature.job.model.ComputeStatsResponse
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds compute job state as state flows.
 */
class ComputeJobRepository {
    /**
     * SupervisorJob keeps one failed mutator coroutine from cancelling the scope and later
     * launches. Uncaught failures go to the SeldaroScope handler. One launch runs at a time, in
     * the order launched, so appends and clears of the log list never overwrite each other.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default.limitedParallelism(1) + SeldaroScope.loggingExceptionHandler("ComputeJobRepository")
    )

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery
    /**
     * Emitting to a MutableStateFlow never suspends, so this acts like assigning value.
     */
    internal suspend fun emitSearchQuery(value: String) { _searchQuery.emit(value) }

    private val _allJobs = MutableStateFlow<List<ComputeJob>>(ArrayList())
    val allJobs: StateFlow<List<ComputeJob>> = _allJobs
    internal suspend fun emitAllJobs(value: List<ComputeJob>) { _allJobs.emit(value) }

    /**
     * StateFlow skips values equal to the current one. An ArrayList changed in place and emitted
     * again reaches no collector, so pass a new list.
     */
    private val _allUnFilteredJobs = MutableStateFlow<ArrayList<ComputeJob>>(ArrayList())
    val allUnFilteredJobs: StateFlow<ArrayList<ComputeJob>> = _allUnFilteredJobs
    internal suspend fun emitAllUnFilteredJobs(value: ArrayList<ComputeJob>) { _allUnFilteredJobs.emit(value) }

    /** Currently selected job. */
    private val _currentJob = MutableStateFlow<ComputeJob?>(null)
    val currentJob: StateFlow<ComputeJob?> = _currentJob
    internal suspend fun emitCurrentJob(value: ComputeJob?) { _currentJob.emit(value) }

    /** Log lines buffer for the currently monitored job. */
    private val _liveLogs = MutableStateFlow<List<String>>(emptyList())
    val liveLogs: StateFlow<List<String>> = _liveLogs
    internal suspend fun emitLiveLogs(value: List<String>) { _liveLogs.emit(value) }

    /** Aggregate stats. */
    private val _stats = MutableStateFlow<ComputeStatsResponse?>(null)
    val stats: StateFlow<ComputeStatsResponse?> = _stats
    internal suspend fun emitStats(value: ComputeStatsResponse?) { _stats.emit(value) }

    /** Loading state. */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading
    internal suspend fun emitIsLoading(value: Boolean) { _isLoading.emit(value) }

    /** Last error message, if any. */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error
    internal suspend fun emitError(value: String?) { _error.emit(value) }

    /** Pagination state for list views. */
    private val _pagination = MutableStateFlow(PaginationState())
    val pagination: StateFlow<PaginationState> = _pagination
    internal suspend fun emitPagination(value: PaginationState) { _pagination.emit(value) }

    // ===== Mutators =====

    fun selectJob(job: ComputeJob) { scope.launch { _currentJob.emit(job) } }
    /**
     * Runs asynchronously on the scope, so new lines are visible only once the launched coroutine
     * runs. Appending ["c"] to ["a","b"] emits ["a","b","c"], and an empty list emits nothing new.
     */
    fun appendLogs(lines: List<String>) {
        scope.launch {  val merged = _liveLogs.value + lines
            _liveLogs.emit(merged) }
    }
    fun clearLogs() {  scope.launch { _liveLogs.emit(emptyList()) } }

    /** Clear all state. */
    fun clear() {
        // These writes apply at once on the caller's thread, unlike the launched mutators above.
        _searchQuery.value = ""
        _allJobs.value = ArrayList()
        _allUnFilteredJobs.value = ArrayList()
        _currentJob.value = null
        _liveLogs.value = emptyList()
        _stats.value = null
        _isLoading.value = false
        _error.value = null
        _pagination.value = PaginationState()
    }
}

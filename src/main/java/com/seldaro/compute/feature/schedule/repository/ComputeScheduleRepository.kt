/*
 * Holds the schedule feature's observable state in four StateFlows: the schedule list, a selected
 * schedule, a loading flag and an error message. Each private mutable flow is exposed read-only,
 * and writes go through internal suspend emit functions, so only code in the same module can
 * change state. clear() resets all four to their starting values.
 */
package com.seldaro.compute.feature.schedule.repository

import com.seldaro.compute.feature.schedule.model.ComputeSchedule
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ComputeScheduleRepository {
    private val _allSchedules = MutableStateFlow<List<ComputeSchedule>>(emptyList())
    val allSchedules: StateFlow<List<ComputeSchedule>> = _allSchedules
    /**
     * StateFlow skips values equal to the current one, so emitting an equal list does not notify
     * collectors again.
     */
    internal suspend fun emitAllSchedules(value: List<ComputeSchedule>) {
        _allSchedules.emit(value)
    }

    private val _currentSchedule = MutableStateFlow<ComputeSchedule?>(null)
    val currentSchedule: StateFlow<ComputeSchedule?> = _currentSchedule
    internal suspend fun emitCurrentSchedule(value: ComputeSchedule?) {
        _currentSchedule.emit(value)
    }

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading
    internal suspend fun emitIsLoading(value: Boolean) {
        _isLoading.emit(value)
    }

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error
    internal suspend fun emitError(value: String?) {
        _error.emit(value)
    }

    /**
     * Assigns .value directly instead of emitting, so it can be called outside a coroutine.
     */
    fun clear() {
        _allSchedules.value = emptyList()
        _currentSchedule.value = null
        _isLoading.value = false
        _error.value = null
    }
}

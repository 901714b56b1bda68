/*
 * Keeps the latest execution list, a loading flag and an error message as StateFlows, writable
 * only through the internal emit functions and clear.
 */
package com.seldaro.compute.feature.execution.repository

import com.seldaro.compute.feature.execution.model.ComputeExecution
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ComputeExecutionRepository {
    private val _allExecutions = MutableStateFlow<List<ComputeExecution>>(emptyList())
    val allExecutions: StateFlow<List<ComputeExecution>> = _allExecutions
    internal suspend fun emitAllExecutions(value: List<ComputeExecution>) {
        _allExecutions.emit(value)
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
     * Assigns value directly, so it needs no coroutine, and restores every flow to its starting
     * value.
     */
    fun clear() {
        _allExecutions.value = emptyList()
        _isLoading.value = false
        _error.value = null
    }
}

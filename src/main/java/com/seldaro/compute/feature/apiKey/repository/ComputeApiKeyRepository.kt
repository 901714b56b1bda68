/*
 * Holds API key state as four separate StateFlows: the key list, the raw text of the last created
 * key, a loading flag and an error message. Each private mutable flow is exposed read-only, and
 * other code in the module updates it through the matching internal emit function.
 */
package com.seldaro.compute.feature.apiKey.repository

import com.seldaro.compute.feature.apiKey.model.ComputeApiKey

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ComputeApiKeyRepository {
    private val _allKeysState = MutableStateFlow<List<ComputeApiKey>>(emptyList())
    val allKeys: StateFlow<List<ComputeApiKey>> = _allKeysState
    internal suspend fun emitAllKeys(value: List<ComputeApiKey>) { _allKeysState.emit(value) }

    private val _lastCreatedKeyRawState = MutableStateFlow<String?>(null)
    val lastCreatedKeyRaw: StateFlow<String?> = _lastCreatedKeyRawState
    internal suspend fun emitLastCreatedKeyRaw(value: String?) { _lastCreatedKeyRawState.emit(value) }

    private val _isLoadingState = MutableStateFlow<Boolean>(false)
    val isLoading: StateFlow<Boolean> = _isLoadingState
    internal suspend fun emitIsLoading(value: Boolean) { _isLoadingState.emit(value) }

    private val _errorState = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _errorState
    internal suspend fun emitError(value: String?) { _errorState.emit(value) }

    /**
     * Puts every flow back to its starting value by plain assignment, so it can run outside a
     * coroutine.
     */
    fun clear() {
        _allKeysState.value = emptyList()
        _lastCreatedKeyRawState.value = null
        _isLoadingState.value = false
        _errorState.value = null
    }
}

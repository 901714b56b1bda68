package com.seldaro.compute.feature.volume.repository

class ComputeVolumeRepository {
    private val _allVolumesState =
        kotlinx.coroutines.flow.MutableStateFlow<List<com.seldaro.compute.feature.volume.model.ComputeVolume>>(
            emptyList()
        )
    /**
     * This is a read-only view; writes go through the internal emit functions, so only this module
     * can change the state.
     */
    val allVolumes: kotlinx.coroutines.flow.StateFlow<List<com.seldaro.compute.feature.volume.model.ComputeVolume>> =
        _allVolumesState
    internal suspend fun emitAllVolumes(value: List<com.seldaro.compute.feature.volume.model.ComputeVolume>) {
        // A StateFlow drops a value equal to the current one, so emitting an equal list does not
        // notify collectors.
        _allVolumesState.emit(value)
    }

    private val _currentVolumeState =
        kotlinx.coroutines.flow.MutableStateFlow<com.seldaro.compute.feature.volume.model.ComputeVolume?>(
            null
        )
    val currentVolume: kotlinx.coroutines.flow.StateFlow<com.seldaro.compute.feature.volume.model.ComputeVolume?> =
        _currentVolumeState
    internal suspend fun emitCurrentVolume(value: com.seldaro.compute.feature.volume.model.ComputeVolume?) {
        _currentVolumeState.emit(value)
    }

    private val _isLoadingState = kotlinx.coroutines.flow.MutableStateFlow(false)
    val isLoading: kotlinx.coroutines.flow.StateFlow<Boolean> = _isLoadingState
    internal suspend fun emitIsLoading(value: Boolean) {
        _isLoadingState.emit(value)
    }

    private val _errorState = kotlinx.coroutines.flow.MutableStateFlow<String?>(null)
    val error: kotlinx.coroutines.flow.StateFlow<String?> = _errorState
    internal suspend fun emitError(value: String?) {
        _errorState.emit(value)
    }

    /**
     * Assigns each value directly, so it runs outside a coroutine, and resets every flow to its
     * initial value.
     */
    fun clear() {
        _allVolumesState.value = emptyList()
        _currentVolumeState.value = null
        _isLoadingState.value = false
        _errorState.value = null
    }
}

/*
 * Holds the volume feature's observable state in four state flows: the volume list, the selected
 * volume, a loading flag and an error message. Each mutable flow stays private behind a read-only
 * StateFlow, and writes go through internal emit methods, so only code in the same module can
 * change them.
 */
package com.seldaro.compute.feature.volume.repository

import com.seldaro.compute.feature.volume.model.ComputeVolume
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ComputeVolumeRepository {
    private val _allVolumesState =
        MutableStateFlow<List<ComputeVolume>>(
            emptyList()
        )
    val allVolumes: StateFlow<List<ComputeVolume>> =
        _allVolumesState
    /**
     * A StateFlow skips values equal to its current one, so emitting an equal list does not notify
     * collectors again.
     */
    internal suspend fun emitAllVolumes(value: List<ComputeVolume>) {
        _allVolumesState.emit(value)
    }

    private val _currentVolumeState =
        MutableStateFlow<ComputeVolume?>(
            null
        )
    val currentVolume: StateFlow<ComputeVolume?> =
        _currentVolumeState
    internal suspend fun emitCurrentVolume(value: ComputeVolume?) {
        _currentVolumeState.emit(value)
    }

    private val _isLoadingState = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoadingState
    internal suspend fun emitIsLoading(value: Boolean) {
        _isLoadingState.emit(value)
    }

    private val _errorState = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _errorState
    internal suspend fun emitError(value: String?) {
        _errorState.emit(value)
    }

    /**
     * Assigns values directly rather than emitting, so it needs no coroutine and restores the same
     * initial values the fields start with.
     */
    fun clear() {
        _allVolumesState.value = emptyList()
        _currentVolumeState.value = null
        _isLoadingState.value = false
        _errorState.value = null
    }
}

/*
 * Runs the list, create and delete volume calls through ComputeVolumeNetwork and writes each
 * outcome into ComputeVolumeRepository, whose flows the UI observes. Each action starts this view
 * model's own loading state and sets the repository's loading flag, clears the previous error, and
 * then either updates the volume list or stores an error message. The exposed StateFlows are
 * getters over the repository, so the state lives there and not in this class.
 */
package com.seldaro.compute.feature.volume.viewModel

import com.seldaro.compute.feature.volume.model.ComputeVolume
import com.seldaro.compute.feature.volume.model.CreateVolumeRequest
import com.seldaro.compute.feature.volume.model.ListVolumesRequest
import com.seldaro.compute.feature.volume.model.VolumeActionRequest
import com.seldaro.compute.feature.volume.network.ComputeVolumeNetwork
import com.seldaro.compute.feature.volume.repository.ComputeVolumeRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

class ComputeVolumeViewModel : AppViewModel() {
    companion object {
        private val TAG = "ComputeVolumeViewModel"
    }

    /**
     * Resolved from the global Koin container when the view model is built, so a repository
     * binding must already be registered.
     */
    val repository: ComputeVolumeRepository = KoinPlatform.getKoin().get()

    val allVolumes: StateFlow<List<ComputeVolume>>
        get() = repository.allVolumes
    val currentVolume: StateFlow<ComputeVolume?>
        get() = repository.currentVolume
    val volumeIsLoading: StateFlow<Boolean>
        get() = repository.isLoading
    val error: StateFlow<String?>
        get() = repository.error

    fun listVolumes(request: ListVolumesRequest, callBack: (success: Boolean)-> Unit) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeVolumeNetwork.shared().listVolumes(
                request
            ) { response ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }
                // Success requires a non-null payload, so a null response and a null payload both
                // go to the error branch. callBack(true) runs before the launched emit, so a
                // caller that reads allVolumes right away may still see the old list.
                response?.payload?.let { payload ->
                    callBack(true)
                    scope.launch { repository.emitAllVolumes(payload) }
                } ?: run {
                    SeldaroLogger.e(TAG, "listVolumes: null response")
                    scope.launch {
                        // Uses the server's message when one is present, otherwise a fixed
                        // fallback; a null response always gets the fallback.
                        repository.emitError(response?.message ?: "Failed to list volumes")
                    }
                    callBack(false)
                }
            }
        }
    }

    fun createVolume(request: CreateVolumeRequest, callBack: (success: Boolean)-> Unit) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeVolumeNetwork.shared().createVolume(
                request
            ) { response ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }
                response?.payload?.let { payload ->
                    callBack(true)
                    scope.launch {
                        // The created volume becomes the current selection as well as joining the
                        // list.
                        repository.emitCurrentVolume(payload)
                        val updatedList = repository.allVolumes.value.toMutableList()
                        // New volumes go to the front, so a list [a, b] becomes [created, a, b].
                        updatedList.add(0, payload)
                        repository.emitAllVolumes(updatedList)
                    }
                } ?: run {
                    SeldaroLogger.e(TAG, "createVolume: null response")
                    scope.launch {
                        repository.emitError(response?.message ?: "Failed to create volume")
                    }
                    callBack(false)
                }
            }
        }
    }

    fun deleteVolume(request: VolumeActionRequest, callBack: (success: Boolean)-> Unit) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeVolumeNetwork.shared().deleteVolume(
                request
            ) { response ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }
                response?.payload?.let { payload ->
                    callBack(true)
                    scope.launch {
                        // Removal matches the request's volumeId rather than anything in the
                        // payload; for example, deleting v2 from [v1, v2, v3] leaves [v1, v3].
                        val updatedList = repository.allVolumes.value.filter { it.volumeId != request.volumeId }
                        repository.emitAllVolumes(updatedList)
                        // Clears the selection only when the deleted volume was the selected one.
                        if (repository.currentVolume.value?.volumeId == request.volumeId) {
                            repository.emitCurrentVolume(null)
                        }
                    }
                } ?: run {
                    SeldaroLogger.e(TAG, "deleteVolume: null response")
                    scope.launch {
                        repository.emitError(response?.message ?: "Failed to delete volume")
                    }
                    callBack(false)
                }
            }
        }
    }
}

/*
 * Pairs a volume view model, assigned later through setup, with a repository taken from Koin when
 * the handler is built. The shared instance is also resolved from Koin.
 */
package com.seldaro.compute.feature.volume.handler

import com.seldaro.compute.feature.volume.repository.ComputeVolumeRepository
import com.seldaro.compute.feature.volume.viewModel.ComputeVolumeViewModel
import org.koin.mp.KoinPlatform

class ComputeVolumeHandler {
    var viewModel: ComputeVolumeViewModel? = null
    /**
     * Resolved eagerly, so Koin must already know ComputeVolumeRepository when this handler is
     * constructed.
     */
    val repository = KoinPlatform.getKoin().get<ComputeVolumeRepository>()

    fun setup(model: ComputeVolumeViewModel) {
        viewModel = model
    }

    companion object {
        fun shared(): ComputeVolumeHandler = KoinPlatform.getKoin().get<ComputeVolumeHandler>()
    }
}

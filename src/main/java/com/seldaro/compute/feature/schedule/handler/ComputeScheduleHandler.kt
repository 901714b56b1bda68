package com.seldaro.compute.feature.schedule.handler

import com.seldaro.compute.feature.schedule.repository.ComputeScheduleRepository
import com.seldaro.compute.feature.schedule.viewModel.ComputeScheduleViewModel
import org.koin.core.annotation.KoinInternalApi
import org.koin.mp.KoinPlatform

/**
 * Handler for the Compute Schedule feature.
 *
 * Holds the feature's view model and repository.
 */
@OptIn(KoinInternalApi::class)
class ComputeScheduleHandler {
    companion object {
        // Resolves the shared instance from the Koin root scope
        fun shared() = KoinPlatform.getKoin().scopeRegistry.rootScope.get<ComputeScheduleHandler>()
    }

    /**
     * Null until setup runs, and each later setup call replaces it.
     */
    var viewModel: ComputeScheduleViewModel? = null
    /**
     * Resolved at construction, so the repository must already be registered in Koin.
     */
    val repository: ComputeScheduleRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get()

    fun setup(model: ComputeScheduleViewModel) {
        this.viewModel = model
    }
}

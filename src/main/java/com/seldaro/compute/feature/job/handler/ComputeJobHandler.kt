/*
 * Resolves ComputeJobRepository from the global Koin container when the handler is built and holds
 * the view model passed to setup; shared() returns whatever Koin supplies for this type.
 */
package com.seldaro.compute.feature.job.handler

import com.seldaro.compute.feature.job.repository.ComputeJobRepository
import com.seldaro.compute.feature.job.viewModel.ComputeJobViewModel
import org.koin.mp.KoinPlatform

class ComputeJobHandler() {
    /**
     * Null until setup is called.
     */
    var viewModel: ComputeJobViewModel? = null
    val repository: ComputeJobRepository = KoinPlatform.getKoin().get<ComputeJobRepository>()
    fun setup(model: ComputeJobViewModel) {
        viewModel = model
    }

    companion object {
        fun shared(): ComputeJobHandler {
            return KoinPlatform.getKoin().get<ComputeJobHandler>()
        }
    }
}

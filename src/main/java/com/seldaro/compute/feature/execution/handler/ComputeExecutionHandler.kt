/*
 * Holds a repository resolved from Koin and a view model attached later through setup; shared()
 * returns whatever handler Koin is configured to provide.
 */
package com.seldaro.compute.feature.execution.handler

import com.seldaro.compute.feature.execution.repository.ComputeExecutionRepository
import com.seldaro.compute.feature.execution.viewModel.ComputeExecutionViewModel
import org.koin.mp.KoinPlatform

class ComputeExecutionHandler {

    /**
     * Null until setup runs.
     */
    var viewModel: ComputeExecutionViewModel? = null

    /**
     * Resolved when the handler is constructed, so Koin must already be started by then.
     */
    val repository: ComputeExecutionRepository = KoinPlatform.getKoin().get()

    fun setup(model: ComputeExecutionViewModel) {
        viewModel = model
    }

    companion object {
        fun shared(): ComputeExecutionHandler {
            return KoinPlatform.getKoin().get()
        }
    }
}

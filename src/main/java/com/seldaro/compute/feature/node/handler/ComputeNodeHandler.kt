/*
 * Exposes a handler from Koin's root scope that carries the node repository and an optional view
 * model attached through setup.
 */
package com.seldaro.compute.feature.node.handler

import com.seldaro.compute.feature.node.repository.ComputeNodeRepository
import com.seldaro.compute.feature.node.viewModel.ComputeNodeViewModel
import org.koin.core.annotation.KoinInternalApi
import org.koin.mp.KoinPlatform

@OptIn(KoinInternalApi::class)
class ComputeNodeHandler {
    companion object { fun shared(): ComputeNodeHandler = KoinPlatform.getKoin().scopeRegistry.rootScope.get<ComputeNodeHandler>() }

    /**
     * Resolved during construction, so Koin must already be started.
     */
    val repository: ComputeNodeRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get<ComputeNodeRepository>()
    /**
     * Stays null until setup runs; each later call replaces it.
     */
    var viewModel: ComputeNodeViewModel? = null

    fun setup(model: ComputeNodeViewModel) { viewModel = model }
}

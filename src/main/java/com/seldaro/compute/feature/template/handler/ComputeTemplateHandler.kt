/*
 * Connects the template feature to its repository and current view model through Koin's root
 * scope. shared() returns the handler the root scope provides, and the repository is fetched from
 * that scope when the handler is built. The view model stays null until setup is called.
 */
package com.seldaro.compute.feature.template.handler

import com.seldaro.compute.feature.template.repository.ComputeTemplateRepository
import com.seldaro.compute.feature.template.viewModel.ComputeTemplateViewModel
import org.koin.core.annotation.KoinInternalApi
import org.koin.mp.KoinPlatform

/**
 * Needed because scopeRegistry is marked KoinInternalApi.
 */
@OptIn(KoinInternalApi::class)
class ComputeTemplateHandler {
    companion object {
        fun shared(): ComputeTemplateHandler {
            return KoinPlatform.getKoin().scopeRegistry.rootScope.get()
        }
    }

    /**
     * Null before setup, and each setup call replaces it.
     */
    var viewModel: ComputeTemplateViewModel? = null
    val repository: ComputeTemplateRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    fun setup(model: ComputeTemplateViewModel) {
        this.viewModel = model
    }
}

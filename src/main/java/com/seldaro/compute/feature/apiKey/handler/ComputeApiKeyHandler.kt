package com.seldaro.compute.feature.apiKey.handler

import com.seldaro.compute.feature.apiKey.repository.ComputeApiKeyRepository
import com.seldaro.compute.feature.apiKey.viewModel.ComputeApiKeyViewModel
import com.seldaro.core.di.SeldaroKoin

class ComputeApiKeyHandler {

    //Model
    var viewModel: ComputeApiKeyViewModel? = null

    // Resolved once from the root Koin scope when the handler is created
    val repository: ComputeApiKeyRepository = SeldaroKoin.get()

    /**
     * Callers must run this first; viewModel stays null until then, and each call replaces the
     * previous model.
     */
    fun setup(model: ComputeApiKeyViewModel) {
        viewModel = model
    }

    //Here Singleton
    companion object {
        /**
         * Returns whatever instance Koin holds for this type.
         */
        fun shared(): ComputeApiKeyHandler = SeldaroKoin.get()
    }
}

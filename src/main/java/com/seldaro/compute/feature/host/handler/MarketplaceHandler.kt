package com.seldaro.compute.feature.host.handler

import com.seldaro.compute.feature.host.repository.ComputeMarketplaceRepository
import com.seldaro.compute.feature.host.viewModel.MarketplaceViewModel
import com.seldaro.core.di.SeldaroKoin

class MarketplaceHandler {
    /**
     * Resolved when the handler is constructed, so the repository must already be registered in
     * SeldaroKoin.
     */
    val repository = SeldaroKoin.get<ComputeMarketplaceRepository>()

    /**
     * Stays null until setup is called.
     */
    var viewModel: MarketplaceViewModel? = null

    fun setup(model: MarketplaceViewModel) {
        viewModel = model
    }

    companion object {
        /**
         * Returns whatever instance SeldaroKoin provides.
         */
        fun shared(): MarketplaceHandler = SeldaroKoin.get()
    }
}

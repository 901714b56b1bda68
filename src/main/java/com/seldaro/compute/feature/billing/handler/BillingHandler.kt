/*
 * Bundles a billing repository resolved from SeldaroKoin with a view model attached later through
 * setup; shared() hands back whatever BillingHandler instance SeldaroKoin supplies.
 */
package com.seldaro.compute.feature.billing.handler

import com.seldaro.compute.feature.billing.repository.BillingRepository
import com.seldaro.compute.feature.billing.viewModel.BillingViewModel
import com.seldaro.core.di.SeldaroKoin

class BillingHandler() {

    /**
     * Stays null until setup runs, so every reader must handle its absence.
     */
    var viewModel: BillingViewModel? = null

    /**
     * Resolved at construction, so BillingRepository must already be registered in SeldaroKoin.
     */
    val repository: BillingRepository = SeldaroKoin.get<BillingRepository>()

    fun setup(model: BillingViewModel) {
        viewModel = model
    }

    companion object {
        fun shared(): BillingHandler = SeldaroKoin.get<BillingHandler>()
    }
}

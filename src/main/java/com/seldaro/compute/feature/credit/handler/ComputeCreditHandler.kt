/*
 * Gives access to the compute credit repository, resolved from SeldaroKoin, and to a view model
 * reference that callers attach after construction.
 */
package com.seldaro.compute.feature.credit.handler

import com.seldaro.compute.feature.credit.repository.ComputeCreditRepository
import com.seldaro.compute.feature.credit.viewModel.ComputeCreditViewModel
import com.seldaro.core.di.SeldaroKoin

class ComputeCreditHandler {

    companion object {
        fun shared(): ComputeCreditHandler = SeldaroKoin.get()
    }

    // ------------------------ Dependencies ------------------------ //

    val repository: ComputeCreditRepository = SeldaroKoin.get()

    // ------------------------ Setup ------------------------ //

    var viewModel: ComputeCreditViewModel? = null

    /**
     * viewModel stays null until this runs, and a later call replaces the earlier model.
     */
    fun setup(model: ComputeCreditViewModel) {
        viewModel = model
    }
}

/*
 * Passes a stats response on unchanged to the view model's repository when invoked.
 */
package com.seldaro.compute.feature.job.viewModel

import com.seldaro.compute.feature.job.model.ComputeStatsResponse

internal class RefreshStatsEmit(
    private val viewModel: ComputeJobViewModel,
    private val response: ComputeStatsResponse
) {
    suspend operator fun invoke() {
        viewModel.repository.emitStats(response)
    }
}

/*
 * Turns a failed job-list response into an error message sent through the view model's repository.
 */
package com.seldaro.compute.feature.job.viewModel

import com.seldaro.compute.feature.job.model.ListComputeJobsResponse

internal class ListJobsEmitError(
    private val viewModel: ComputeJobViewModel,
    private val response: ListComputeJobsResponse?
) {
    suspend operator fun invoke() {
        // A null response or a null message falls back to the fixed text.
        val errorMsg = response?.message ?: "Failed to retrieve jobs"
        viewModel.repository.emitError(errorMsg)
    }
}

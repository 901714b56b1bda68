/*
 * Turns a failed single-job response into an error message sent through the view model's
 * repository.
 */
package com.seldaro.compute.feature.job.viewModel

import com.seldaro.compute.feature.job.model.RetrieveComputeJobResponse

internal class RetrieveJobError(
    private val viewModel: ComputeJobViewModel,
    private val response: RetrieveComputeJobResponse?
) {
    suspend operator fun invoke() {
        // A null response or a null message falls back to the fixed text.
        val errorMsg = response?.message ?: "Failed to retrieve job"
        viewModel.repository.emitError(errorMsg)
    }
}

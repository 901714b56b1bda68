/*
 * Emits a job-submission failure as an error through the view model's repository.
 */
package com.seldaro.compute.feature.job.viewModel

import com.seldaro.compute.feature.job.model.SubmitComputeJobResponse

internal class SubmitJobFailureEmitter(
    private val viewModel: ComputeJobViewModel,
    private val response: SubmitComputeJobResponse?,
) {

    suspend fun emit() {
        // A null response falls back to the fixed text.
        viewModel.repository.emitError(response?.message ?: "Failed to submit job")
    }
}

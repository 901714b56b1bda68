package com.seldaro.compute.feature.job.viewModel

import com.seldaro.compute.feature.job.model.SubmitComputeJobResponse

/**
 * Emits error when job cancellation fails.
 * 
 * @param this The ComputeJobViewModel instance
 * @param response The SubmitComputeJobResponse containing error information
 */
internal suspend fun ComputeJobViewModel.cancelJobEmitError(response: SubmitComputeJobResponse?) {
    // A null response or a null message falls back to the fixed text, so an error is always
    // emitted.
    val message = response?.message ?: "Failed to cancel job"
    repository.emitError(message)
}

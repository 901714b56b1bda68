package com.seldaro.compute.feature.job.viewModel

import com.seldaro.compute.feature.job.model.BulkSubmitComputeJobResponse

/**
 * Emits error when bulk submission fails.
 * 
 * @param this The ComputeJobViewModel instance
 * @param response The BulkSubmitComputeJobResponse containing error information
 */
internal suspend fun ComputeJobViewModel.bulkSubmitJobsEmitError(response: BulkSubmitComputeJobResponse?) {
    // A null response or a null message falls back to the fixed text, so an error is always
    // emitted.
    val message = response?.message ?: "Failed to bulk submit jobs"
    repository.emitError(message)
}

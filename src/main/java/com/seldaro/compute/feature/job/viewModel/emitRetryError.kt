package com.seldaro.compute.feature.job.viewModel

import com.seldaro.compute.feature.job.model.SubmitComputeJobResponse

/**
 * Publishes the retry failure as the repository error, using the response message or a fixed
 * fallback.
 */
internal suspend fun ComputeJobViewModel.emitRetryError(response: SubmitComputeJobResponse?) {
    repository.emitError(response?.message ?: "Failed to retry job")
}

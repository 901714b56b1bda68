package com.seldaro.compute.feature.job.viewModel

/**
 * Sets the repository loading flag to false, the same flag stopSubmitLoading clears.
 */
internal suspend fun ComputeJobViewModel.stopRetryLoading() {
    repository.emitIsLoading(false)
}

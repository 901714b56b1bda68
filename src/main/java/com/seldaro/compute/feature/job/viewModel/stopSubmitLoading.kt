package com.seldaro.compute.feature.job.viewModel

/**
 * Sets the repository loading flag to false, the same flag stopRetryLoading clears.
 */
internal suspend fun ComputeJobViewModel.stopSubmitLoading() {
    repository.emitIsLoading(false)
}

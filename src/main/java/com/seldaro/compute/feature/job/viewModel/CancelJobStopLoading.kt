package com.seldaro.compute.feature.job.viewModel

/**
 * Stops loading after job cancellation completes.
 * 
 * @param this The ComputeJobViewModel instance
 */
internal suspend fun ComputeJobViewModel.cancelJobStopLoading() {
    // Sets the repository loading flag to false and leaves jobs and error state untouched.
    repository.emitIsLoading(false)
}

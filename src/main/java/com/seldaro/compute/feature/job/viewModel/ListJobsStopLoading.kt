package com.seldaro.compute.feature.job.viewModel

/**
 * Stops loading state after job list fetch completes.
 * 
 * @param this The ComputeJobViewModel instance
 */
internal suspend fun ComputeJobViewModel.listJobsStopLoading() {
    // Sets the repository loading flag to false and leaves jobs and error state untouched.
    repository.emitIsLoading(false)
}

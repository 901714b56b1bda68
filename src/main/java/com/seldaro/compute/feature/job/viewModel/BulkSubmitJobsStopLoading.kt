package com.seldaro.compute.feature.job.viewModel

/**
 * Stops loading after bulk submit completes.
 * 
 * @param this The ComputeJobViewModel instance
 */
internal suspend fun ComputeJobViewModel.bulkSubmitJobsStopLoading() {
    // Sets the repository loading flag to false and leaves jobs and error state untouched.
    repository.emitIsLoading(false)
}

/*
 * Clears the loading state by emitting false through the view model's repository.
 */
package com.seldaro.compute.feature.job.viewModel

internal class RetrieveJobStopLoading(
    private val viewModel: ComputeJobViewModel
) {
    suspend operator fun invoke() {
        viewModel.repository.emitIsLoading(false)
    }
}

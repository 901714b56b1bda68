/*
 * Emits false as the repository's loading state, suspending until that emit call returns.
 */
package com.seldaro.compute.feature.template.viewModel

internal suspend fun ComputeTemplateViewModel.emitSubmitForReviewLoadingStopped() {
    repository.emitIsLoading(false)
}

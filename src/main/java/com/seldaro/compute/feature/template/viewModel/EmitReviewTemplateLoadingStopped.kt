/*
 * Emits false on the repository's loading flag, shared with the list and retrieve paths.
 */
package com.seldaro.compute.feature.template.viewModel

internal suspend fun emitReviewTemplateLoadingStopped(viewModel: ComputeTemplateViewModel) {
    viewModel.repository.emitIsLoading(false)
}

/*
 * Emits false on the same loading flag the other loading-stopped helpers clear.
 */
package com.seldaro.compute.feature.template.viewModel

internal suspend fun emitRetrieveTemplateLoadingStopped(viewModel: ComputeTemplateViewModel) {
    viewModel.repository.emitIsLoading(false)
}

/*
 * Clears the repository's loading flag by emitting false through the view model.
 */
package com.seldaro.compute.feature.template.viewModel

internal suspend fun emitListTemplatesLoadingStopped(viewModel: ComputeTemplateViewModel) {
    viewModel.repository.emitIsLoading(false)
}

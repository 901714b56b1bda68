package com.seldaro.compute.feature.template.viewModel

// Clears the loading flag.
internal suspend fun ComputeTemplateViewModel.emitCreateTemplateLoadingStopped() {
    // Emits false only, so loading is never started here; it only ends.
    repository.emitIsLoading(false)
}

package com.seldaro.compute.feature.template.viewModel

// Clears the loading flag.
internal suspend fun ComputeTemplateViewModel.emitInstallTemplateLoadingStopped() {
    // Only ever emits false; starting the loading state happens elsewhere.
    repository.emitIsLoading(false)
}

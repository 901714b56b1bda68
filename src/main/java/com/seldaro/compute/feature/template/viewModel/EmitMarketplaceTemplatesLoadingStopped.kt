package com.seldaro.compute.feature.template.viewModel

// Clears the loading flag.
internal suspend fun ComputeTemplateViewModel.emitMarketplaceTemplatesLoadingStopped() {
    // Always emits false, so calling this never shows loading.
    repository.emitIsLoading(false)
}

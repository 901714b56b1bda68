/*
 * Passes the marketplace template list to the repository as given and leaves the loading flag
 * untouched.
 */
package com.seldaro.compute.feature.template.viewModel

import com.seldaro.compute.feature.template.model.ComputeTemplate

internal suspend fun ComputeTemplateViewModel.emitMarketplaceTemplatesSuccess(items: List<ComputeTemplate>) {
    repository.emitMarketplaceTemplates(items)
}

/*
 * Sends the response's message to the repository as an error for a failed marketplace template
 * listing.
 */
package com.seldaro.compute.feature.template.viewModel

import com.seldaro.compute.feature.template.model.ListComputeTemplatesResponse

internal suspend fun emitMarketplaceTemplatesError(viewModel: ComputeTemplateViewModel, response: ListComputeTemplatesResponse?) {
    // A null response or a null message falls back to the fixed text.
    viewModel.repository.emitError(response?.message ?: "Failed to list marketplace templates")
}

/*
 * Sends the response's message to the repository as an error for a failed template retrieval.
 */
package com.seldaro.compute.feature.template.viewModel

import com.seldaro.compute.feature.template.model.RetrieveComputeTemplateResponse

internal suspend fun emitRetrieveTemplateError(viewModel: ComputeTemplateViewModel, response: RetrieveComputeTemplateResponse?) {
    // A null response or a null message falls back to the fixed text.
    viewModel.repository.emitError(response?.message ?: "Failed to retrieve template")
}

/*
 * Sends a template-creation failure message to the repository as an error.
 */
package com.seldaro.compute.feature.template.viewModel

import com.seldaro.compute.feature.template.model.RetrieveComputeTemplateResponse

internal suspend fun ComputeTemplateViewModel.emitCreateTemplateError(response: RetrieveComputeTemplateResponse?) {
    // A null response or a null message falls back to the default text.
    val message = response?.message ?: "Failed to create template"
    repository.emitError(message)
}

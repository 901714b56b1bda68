/*
 * Sends a template-install failure message to the repository as an error.
 */
package com.seldaro.compute.feature.template.viewModel

import com.seldaro.compute.feature.template.model.RetrieveComputeTemplateResponse

internal suspend fun ComputeTemplateViewModel.emitInstallTemplateError(response: RetrieveComputeTemplateResponse?) {
    // A null response or a null message falls back to the default text.
    val message = response?.message ?: "Failed to install template"
    repository.emitError(message)
}

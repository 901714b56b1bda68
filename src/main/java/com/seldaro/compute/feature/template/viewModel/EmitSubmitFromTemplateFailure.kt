/*
 * Reports a failed submit-from-template as a repository error, with fixed text if the response or
 * its message is null.
 */
package com.seldaro.compute.feature.template.viewModel

import com.seldaro.compute.feature.template.model.SubmitFromTemplateResponse

internal suspend fun ComputeTemplateViewModel.emitSubmitFromTemplateFailure(
    response: SubmitFromTemplateResponse?,
) {
    repository.emitError(response?.message ?: "Failed to submit from template")
}

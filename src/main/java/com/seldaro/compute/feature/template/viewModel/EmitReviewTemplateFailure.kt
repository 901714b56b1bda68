/*
 * Reports a failed template review as a repository error, preferring the response's message over a
 * fixed default text.
 */
package com.seldaro.compute.feature.template.viewModel

import com.seldaro.compute.feature.template.model.RetrieveComputeTemplateResponse

internal suspend fun ComputeTemplateViewModel.emitReviewTemplateFailure(
    response: RetrieveComputeTemplateResponse?,
) {
    repository.emitError(response?.message ?: "Failed to review template")
}

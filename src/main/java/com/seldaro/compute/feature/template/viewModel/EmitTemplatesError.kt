/*
 * Emits the response's message as a repository error, or fixed list-failure text when the response
 * or message is null.
 */
package com.seldaro.compute.feature.template.viewModel

import com.seldaro.compute.feature.template.model.ListComputeTemplatesResponse

internal suspend fun emitTemplatesError(viewModel: ComputeTemplateViewModel, response: ListComputeTemplatesResponse?) {
    viewModel.repository.emitError(response?.message ?: "Failed to list templates")
}

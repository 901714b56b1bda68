/*
 * Hands the given template to the repository as its current template, the same slot
 * emitReviewedTemplate writes.
 */
package com.seldaro.compute.feature.template.viewModel

import com.seldaro.compute.feature.template.model.ComputeTemplate

internal suspend fun emitRetrievedTemplate(viewModel: ComputeTemplateViewModel, template: ComputeTemplate) {
    viewModel.repository.emitCurrentTemplate(template)
}

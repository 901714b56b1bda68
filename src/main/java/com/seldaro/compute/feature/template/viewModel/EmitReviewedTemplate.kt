/*
 * Sets the given template as the repository's current template, overwriting whatever
 * emitRetrievedTemplate last stored.
 */
package com.seldaro.compute.feature.template.viewModel

import com.seldaro.compute.feature.template.model.ComputeTemplate

internal suspend fun emitReviewedTemplate(viewModel: ComputeTemplateViewModel, template: ComputeTemplate) {
    viewModel.repository.emitCurrentTemplate(template)
}

/*
 * Publishes the given template as the repository's current template, suspending until the emit
 * call returns.
 */
package com.seldaro.compute.feature.template.viewModel

import com.seldaro.compute.feature.template.model.ComputeTemplate

internal suspend fun ComputeTemplateViewModel.emitSubmitForReviewTemplate(template: ComputeTemplate) {
    repository.emitCurrentTemplate(template)
}

/*
 * Makes an installed template the current one and leaves the template list unchanged.
 */
package com.seldaro.compute.feature.template.viewModel

import com.seldaro.compute.feature.template.model.ComputeTemplate

internal suspend fun ComputeTemplateViewModel.emitInstallTemplateSuccess(template: ComputeTemplate) {
    repository.emitCurrentTemplate(template)
}

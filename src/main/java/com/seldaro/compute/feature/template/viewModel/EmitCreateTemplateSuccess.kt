/*
 * Makes a newly created template the current one and puts it at the front of the template list.
 */
package com.seldaro.compute.feature.template.viewModel

import com.seldaro.compute.feature.template.model.ComputeTemplate

internal suspend fun ComputeTemplateViewModel.emitCreateTemplateSuccess(template: ComputeTemplate) {
    repository.emitCurrentTemplate(template)
    val updatedList = repository.allTemplates.value.toMutableList()
    // Works on a copy, so [A, B] becomes [T, A, B].
    updatedList.add(0, template)
    repository.emitAllTemplates(updatedList)
}

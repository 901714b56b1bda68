package com.seldaro.compute.feature.template.viewModel

import com.seldaro.compute.feature.template.model.ComputeTemplate

/** Emits the given list of templates through the repository. */
internal suspend fun emitAllTemplates(viewModel: ComputeTemplateViewModel, items: List<ComputeTemplate>) {
    // Passes the list on unchanged; an empty list is emitted too.
    viewModel.repository.emitAllTemplates(items)
}

/*
 * Defines the compute template endpoints as compile-time string constants: a base path, template
 * create, retrieve, update and delete paths, and marketplace submit, review, list and install
 * paths.
 */
package com.seldaro.compute.feature.template.event

object ComputeTemplateEvent {
    /**
     * The other constants do not include this prefix.
     */
    const val api = "/api/compute"
    const val listTemplates = "/templates/list"
    const val retrieveTemplate = "/templates/retrieve"
    const val createTemplate = "/templates/create"
    const val updateTemplate = "/templates/update"
    const val deleteTemplate = "/templates/delete"
    const val submitFromTemplate = "/templates/submit"
    const val submitForReview = "/templates/marketplace/submit"
    const val reviewTemplate = "/templates/marketplace/review"
    const val listMarketplaceTemplates = "/templates/marketplace/list"
    const val installTemplate = "/templates/marketplace/install"
}

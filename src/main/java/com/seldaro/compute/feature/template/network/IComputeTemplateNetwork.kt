/*
 * Declares the suspending, callback-based contract for every compute template network operation:
 * listing, retrieving, creating, submitting work from a template, the review workflow, marketplace
 * listing and installing. Each method takes one request model and reports through onResult with a
 * nullable response, so callers must handle a null result.
 */
package com.seldaro.compute.feature.template.network

import com.seldaro.compute.feature.template.model.CreateComputeTemplateRequest
import com.seldaro.compute.feature.template.model.InstallComputeTemplateRequest
import com.seldaro.compute.feature.template.model.ListComputeTemplatesRequest
import com.seldaro.compute.feature.template.model.ListComputeTemplatesResponse
import com.seldaro.compute.feature.template.model.ListMarketplaceComputeTemplatesRequest
import com.seldaro.compute.feature.template.model.RetrieveComputeTemplateRequest
import com.seldaro.compute.feature.template.model.RetrieveComputeTemplateResponse
import com.seldaro.compute.feature.template.model.ReviewComputeTemplateRequest
import com.seldaro.compute.feature.template.model.SubmitFromTemplateRequest
import com.seldaro.compute.feature.template.model.SubmitFromTemplateResponse
import com.seldaro.compute.feature.template.model.SubmitTemplateForReviewRequest

interface IComputeTemplateNetwork {
    suspend fun listTemplates(request: ListComputeTemplatesRequest, onResult: (ListComputeTemplatesResponse?) -> Unit)
    suspend fun retrieveTemplate(request: RetrieveComputeTemplateRequest, onResult: (RetrieveComputeTemplateResponse?) -> Unit)
    /**
     * Creation answers with the same single-template response type as retrieval, as do
     * submitForReview, reviewTemplate and installTemplate.
     */
    suspend fun createTemplate(request: CreateComputeTemplateRequest, onResult: (RetrieveComputeTemplateResponse?) -> Unit)
    /**
     * This is the only operation whose result is not a template response.
     */
    suspend fun submitFromTemplate(request: SubmitFromTemplateRequest, onResult: (SubmitFromTemplateResponse?) -> Unit)
    suspend fun submitForReview(request: SubmitTemplateForReviewRequest, onResult: (RetrieveComputeTemplateResponse?) -> Unit)
    suspend fun reviewTemplate(request: ReviewComputeTemplateRequest, onResult: (RetrieveComputeTemplateResponse?) -> Unit)
    /**
     * Marketplace listing reuses ListComputeTemplatesResponse, so the same list handling serves
     * both listings.
     */
    suspend fun listMarketplaceTemplates(request: ListMarketplaceComputeTemplatesRequest, onResult: (ListComputeTemplatesResponse?) -> Unit)
    suspend fun installTemplate(request: InstallComputeTemplateRequest, onResult: (RetrieveComputeTemplateResponse?) -> Unit)
}

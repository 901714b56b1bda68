package com.seldaro.compute.feature.template.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The template to put up for marketplace review.
 */
@Serializable
data class SubmitTemplateForReviewRequest(
    @SerialName("templateId")
    val templateId: String = "",
)

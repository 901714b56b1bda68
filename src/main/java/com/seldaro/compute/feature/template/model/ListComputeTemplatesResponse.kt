/*
 * Response to the template listing, carrying a status string, a message and the matching
 * templates.
 */
package com.seldaro.compute.feature.template.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A response with no payload field decodes to an empty list rather than failing.
 */
@Serializable
data class ListComputeTemplatesResponse(
    @SerialName("status")
    val status: String = "",
    @SerialName("message")
    val message: String = "",
    @SerialName("payload")
    val payload: List<ComputeTemplate> = emptyList(),
)

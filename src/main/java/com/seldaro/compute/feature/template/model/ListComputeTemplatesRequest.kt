/*
 * Request body for listing compute templates, filtered by business and category.
 */
package com.seldaro.compute.feature.template.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Omitted fields decode to their defaults: empty strings, and includeBuiltin set to true.
 */
@Serializable
data class ListComputeTemplatesRequest(
    @SerialName("businessId")
    val businessId: String = "",
    @SerialName("category")
    val category: String = "",
    @SerialName("includeBuiltin")
    val includeBuiltin: Boolean = true,
)

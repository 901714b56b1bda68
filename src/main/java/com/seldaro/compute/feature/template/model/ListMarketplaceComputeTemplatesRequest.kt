/*
 * Serializable request with two optional strings, kind and query, each defaulting to null when
 * omitted.
 */
package com.seldaro.compute.feature.template.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ListMarketplaceComputeTemplatesRequest(
    @SerialName("kind")
    val kind: String? = null,
    @SerialName("query")
    val query: String? = null,
)

/*
 * Decodes a list of marketplace listings.
 */
package com.seldaro.compute.feature.host.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode as empty strings or an empty payload.
 */
@Serializable
data class ListListingsResponse(
    @SerialName("status")
    val status: String = "",
    @SerialName("message")
    val message: String = "",
    @SerialName("payload")
    val payload: List<MarketplaceListing> = emptyList(),
)

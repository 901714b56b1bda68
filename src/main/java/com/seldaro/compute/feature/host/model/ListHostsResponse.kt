/*
 * Decoded host-list reply; defaults let any missing JSON key become an empty string or empty list.
 */
package com.seldaro.compute.feature.host.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ListHostsResponse(
    @SerialName("status")
    val status: String = "",
    @SerialName("message")
    val message: String = "",
    @SerialName("payload")
    val payload: List<MarketplaceHost> = emptyList(),
)

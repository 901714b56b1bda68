/*
 * Serializable status, message and optional MarketplaceHost payload; absent keys decode to empty
 * strings or null.
 */
package com.seldaro.compute.feature.host.model

import kotlinx.serialization.Serializable

@Serializable
data class RegisterHostResponse(
    val status: String = "",
    val message: String = "",
    val payload: MarketplaceHost? = null,
)

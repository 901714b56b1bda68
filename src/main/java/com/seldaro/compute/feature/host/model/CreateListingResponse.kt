/*
 * Holds a status, a message and an optional listing; missing fields decode as empty strings or
 * null.
 */
package com.seldaro.compute.feature.host.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateListingResponse(
    val status: String = "",
    val message: String = "",
    val payload: MarketplaceListing? = null
)

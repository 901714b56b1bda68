package com.seldaro.compute.feature.host.model

import kotlinx.serialization.Serializable

/**
 * What a host gives of itself when registering; the rest of MarketplaceHost is set by the server.
 */
@Serializable
data class RegisterHostRequest(
    val displayName: String = "",
    val country: String = "",
    val region: String = "",
    val contactEmail: String = "",
    val payoutMethod: String = "",
    val payoutAddress: String = "",
)

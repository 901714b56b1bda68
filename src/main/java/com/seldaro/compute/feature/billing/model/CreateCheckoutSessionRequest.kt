/*
 * Serializable request payload naming a plan plus success and cancel URLs.
 */
package com.seldaro.compute.feature.billing.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Empty-string defaults let decoding accept JSON that leaves out any of these keys.
 */
@Serializable
data class CreateCheckoutSessionRequest(
    @SerialName("planId") val planId: String = "",
    @SerialName("successUrl") val successUrl: String = "",
    @SerialName("cancelUrl") val cancelUrl: String = "",
)

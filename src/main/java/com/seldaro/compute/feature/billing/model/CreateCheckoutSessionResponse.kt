/*
 * Serializable reply carrying a status, a message, a checkout URL and a session id.
 */
package com.seldaro.compute.feature.billing.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * As with the request, each key absent from the JSON decodes to an empty string.
 */
@Serializable
data class CreateCheckoutSessionResponse(
    @SerialName("status") val status: String = "",
    @SerialName("message") val message: String = "",
    @SerialName("checkoutUrl") val checkoutUrl: String = "",
    @SerialName("sessionId") val sessionId: String = "",
)

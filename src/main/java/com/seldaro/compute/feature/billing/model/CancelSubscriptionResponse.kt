package com.seldaro.compute.feature.billing.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Either field absent from the response body decodes as an empty string.
 */
@Serializable
data class CancelSubscriptionResponse(
    @SerialName("status") val status: String = "",
    @SerialName("message") val message: String = "",
)

package com.seldaro.compute.feature.billing.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing subscriptionId decodes to the empty default instead of failing.
 */
@Serializable
data class CancelSubscriptionRequest(
    @SerialName("subscriptionId") val subscriptionId: String = "",
)

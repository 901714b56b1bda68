/*
 * Decodes the subscription reply.
 */
package com.seldaro.compute.feature.billing.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing text fields decode as empty; payload stays null when no subscription is sent.
 */
@Serializable
data class RetrieveSubscriptionResponse(
    @SerialName("status") val status: String = "",
    @SerialName("message") val message: String = "",
    @SerialName("payload") val payload: BillingSubscription? = null,
)

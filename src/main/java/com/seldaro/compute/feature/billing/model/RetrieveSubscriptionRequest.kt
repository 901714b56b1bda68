/*
 * Names the business and user whose subscription is fetched; either id defaults to empty.
 */
package com.seldaro.compute.feature.billing.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveSubscriptionRequest(
    @SerialName("businessId") val businessId: String = "",
    @SerialName("userId") val userId: String = "",
)

/*
 * Carries the reply to renting a listing as four string fields.
 */
package com.seldaro.compute.feature.host.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each default leaves its field empty when the key is missing.
 */
@Serializable
data class RentListingResponse(
    @SerialName("status")
    val status: String = "",
    @SerialName("message")
    val message: String = "",
    @SerialName("listingId")
    val listingId: String = "",
    @SerialName("jobId")
    val jobId: String = ""
)

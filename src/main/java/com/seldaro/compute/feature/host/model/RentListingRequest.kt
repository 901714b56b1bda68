/*
 * Serializable pair of listing and job IDs; omitted keys decode as empty strings.
 */
package com.seldaro.compute.feature.host.model

import kotlinx.serialization.Serializable

@Serializable
data class RentListingRequest(
    val listingId: String = "",
    val jobId: String = "",
)
